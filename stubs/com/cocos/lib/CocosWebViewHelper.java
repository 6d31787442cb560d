// Stand-in for the Cocos engine's web view helper: only the FileProvider authority that the
// app's manifest declares, made from the package name.
package com.cocos.lib;

public class CocosWebViewHelper {
    public static String getAuthorities() {
        return CocosHelper.getActivity().getPackageName() + ".fileprovider";
    }
}
