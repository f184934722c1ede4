/*
 * Formats a phone number field as the user types. Spaces are stripped, and if what remains is one
 * to eleven digits, the field is rewritten in groups of three, four and the rest.
 */
package com.pridero.ehome;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public class PhoneTextWatcher implements TextWatcher {
    private String lastStr = new String();
    private String before = null;
    private int count = 0;
    private Handler handler;

    public PhoneTextWatcher() {

    }

    public PhoneTextWatcher(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        count++;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (count == 0) {
            before = s.toString();
        }
        count++;

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            String ts = s.toString();
            // Rewriting the field fires this watcher again. The lastStr check stops the loop once
            // the formatted text stops changing.
            if (!lastStr.equals(ts)) {
                lastStr = new String(ts);
                ts = ts.replaceAll(" ", "");
                // Text with any non-digit, or with twelve or more digits, is left as typed.
                if (ts.matches("[0-9]+") && ts.length() < 12) {/*只能是数字且不超过11位*/
                    s.replace(0, s.length(), formatId(ts));
                }
            }
        } catch (Exception e) {
        }
    }

    // groups the digits as "xxx xxxx xxxx"
    private String formatId(String id) {
        String fid = new String();
        // Up to three digits stay as they are, and four to seven digits give "138 1234"-style
        // output. Eight or more give, for example, "13812345678" as "138 1234 5678".
        if (id.length() <= 3) {
            fid = id.substring(0, id.length());
        } else if (id.length() > 3 && id.length() < 8) {
            fid = id.substring(0, 3) + " " + id.substring(3, id.length());
        } else if (id.length() >= 8) {
            fid = id.substring(0, 3) + " " + id.substring(3, 7) + " "
                    + id.substring(7, id.length());
        }
        return fid;
    }
}
