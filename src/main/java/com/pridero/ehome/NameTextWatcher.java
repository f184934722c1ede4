/*
 * Keeps an edited name free of spaces and within 32 bytes of UTF-8, undoing any edit that would go
 * past the limit.
 */
package com.pridero.ehome;

import android.text.Editable;
import android.text.TextWatcher;

public class NameTextWatcher implements TextWatcher {
    private String lastStr = new String();
    private String before = null;
    int count = 0;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        count++;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Only the first call of an edit captures the text as it was before the edit.
        // afterTextChanged resets the counter, so the next edit captures again.
        if (this.count == 0) {
            before = s.toString();
        }
        this.count++;

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            String ts = s.toString();
            // Writing through s.replace fires this watcher again. The lastStr check ends that loop
            // once the text stops changing.
            if (!lastStr.equals(ts)) {
                lastStr = new String(ts);
                ts = ts.replaceAll(" ", "");
                // For example, ten three-byte characters (30 bytes) are kept, while eleven (33
                // bytes) revert to the text captured before the edit.
                if (ts.getBytes("UTF-8").length <= 32) {/*UTF-8编码不超过32个字节*/
                    s.replace(0, s.length(), ts);
                } else {
                    s.replace(0, s.length(), before);
                }
            }
        } catch (Exception e) {
        }
        this.count = 0;
    }
}
