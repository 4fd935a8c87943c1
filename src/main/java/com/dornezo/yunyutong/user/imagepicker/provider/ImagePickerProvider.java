/*
 * A FileProvider subclass whose static getAuthority builds the authority string by appending
 * ".provider" to the given context's package name.
 */
package com.dornezo.yunyutong.user.imagepicker.provider;

import android.content.Context;

import androidx.core.content.FileProvider;

public class ImagePickerProvider extends FileProvider{
    /**
     * 获取对应于该包名的Authority
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }

}
