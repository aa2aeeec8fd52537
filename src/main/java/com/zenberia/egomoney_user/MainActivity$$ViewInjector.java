/*
 * Binds MainActivity's webView field to the R.id.web_view view; the lookup is required and fails
 * if the view is missing, and reset clears the field.
 */
package com.zenberia.egomoney_user;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
    @Override 
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.web_view, "field \'webView\'");
        target.webView = finder.castView(view, R.id.web_view, "field \'webView\'");
    }

    @Override 
    public void reset(T target) {
        target.webView = null;
    }
}
