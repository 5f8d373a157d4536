/*
 * A WebView subclass that only passes the Context to WebView's constructor.
 */
package com.selderix.tool.nfc;

import android.content.Context;
import android.webkit.WebView;

public class MyWebView extends WebView{
    
    public MyWebView(Context context) {
        super(context);
    }
}
