// Stand-in for ParseUI's ParseLoginBuilder: builds the Intent that opens ParseLoginActivity.
package com.parse.ui;

import android.content.Context;
import android.content.Intent;

public class ParseLoginBuilder {
    private final Context context;

    public ParseLoginBuilder(Context context) {
        this.context = context;
    }

    public Intent build() {
        return new Intent(context, ParseLoginActivity.class);
    }
}
