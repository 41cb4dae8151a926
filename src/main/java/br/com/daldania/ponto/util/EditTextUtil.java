/*
 * Wires automatic focus movement between input fields: once text reaches a set position in one
 * EditText, focus jumps to the next view and the keyboard is shown there, or the keyboard is
 * hidden if there is no next view. Views are named by fully qualified resource name strings, as
 * getIdentifier with null type and package requires. Names are joined with ';' to step into nested
 * groups and are resolved once, at wiring time, under the given parent.
 */
package br.com.daldania.ponto.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtil {
    /**
     * Resolves nextId the same way setNextFocus resolves underId and passes the resulting view on;
     * if nothing resolves, no watcher is added.
     */
    private static void setNextFocusByIds(Context context, final ViewGroup parent, String nextId, String underId, int maxLength) {
        if(nextId == null) {
            return;
        }
        View view = null;
        ViewGroup group = parent;
        String[] nextIds = nextId.split(";");
        for (String id : nextIds) {
            int idResource = group.getResources().getIdentifier(id, null, null);
            if(idResource != 0) {
                view = group.findViewById(idResource);
                // Each name that resolves to a ViewGroup becomes the scope for the next name and
                // clears view, so a path ending at a group yields nothing; names that do not
                // resolve are skipped.
                if(view instanceof ViewGroup) {
                    group = (ViewGroup) view;
                    view = null;
                }
            }
        }
        if (view != null) {
            setNextFocus(context, parent, view, underId, maxLength);
        }
    }

    private static void addNextFocusWatcher(Context context, final EditText editText, final View nextView, final int length) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // start is where the change begins, so with length 2 the jump happens when a
                // character is entered at index 1, the second position.
                if (start == (length - 1)) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && nextView != null) {
                        nextView.requestFocus();
                        imm.showSoftInput(nextView, 1);
                    }
                    else if (imm != null){
                        editText.clearFocus();
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Both short overloads use a length of 2.
     */
    public static void setNextFocus(Context context, final ViewGroup parent, String nextId, String underId) {
        setNextFocusByIds(context, parent, nextId, underId, 2);
    }

    public static void setNextFocus(Context context, final ViewGroup parent, View nextView, String underId) {
        setNextFocus(context, parent, nextView, underId, 2);
    }

    public static void setNextFocus(Context context, final ViewGroup parent, final View nextView, String underId, final int length) {
        if(underId == null) {
            return;
        }
        View view = null;
        ViewGroup group = parent;
        String[] underIds = underId.split(";");
        for (String id : underIds) {
            int idResource = group.getResources().getIdentifier(id, null, null);
            if(idResource != 0) {
                view = group.findViewById(idResource);
                if(view instanceof ViewGroup) {
                    group = (ViewGroup)view;
                    view = null;
                }
            }
        }
        if (view instanceof EditText) {
            addNextFocusWatcher(context, (EditText) view, nextView, length);
        }
    }
}
