/*
 * Shows a full-width, 50 dp high dialog pinned to the bottom of the screen, with a text field and
 * a send button, and reports show, submit and dismiss events to a CommentListener. The hint
 * travels through the arguments bundle from newInstance to onCreateDialog. The Enter key and the
 * send button both pass the current text to the listener and then dismiss. Dismissal runs
 * onDismiss, so every submit is followed by onDialogDismissed. A text watcher trims input to a
 * weighted length of 30.
 */
package com.tornenor.main.main.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tornenor.main.R;

/**
 * Bottom-anchored one-line comment input. The listener must be set before showing; a dialog that
 * the framework recreates has none, and then only closes.
 */
public class EditCommentDialogFragment extends DialogFragment {

    private CommentListener listener;
    private EditText commentEdit;
    private ImageView sendButton;

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    /**
     * The hint is placed in the arguments because the framework restores arguments when it
     * recreates the fragment.
     */
    public static EditCommentDialogFragment newInstance(String hint) {
        EditCommentDialogFragment f = new EditCommentDialogFragment();
        Bundle args = new Bundle();
        args.putString("edit_hint", hint);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String hint = getArguments().getString("edit_hint");
        // The view is inflated with no parent because the Dialog created below supplies the
        // window.
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.pop_window_comment, null);
        commentEdit = layout.findViewById(R.id.edtComment);
        commentEdit.setHint(hint);
        sendButton = layout.findViewById(R.id.ivSendComment);

        Dialog commentDialog = new Dialog(getActivity(), R.style.CommentDialog);
        commentDialog.setContentView(layout);
        commentDialog.setCanceledOnTouchOutside(true);

        Window window = commentDialog.getWindow();
        if (window != null) {
            // Removing the decor padding lets the MATCH_PARENT width reach both screen edges.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                // Converts 50 dp to pixels, rounding to the nearest pixel; at density 2.75 this is
                // 137.5 + 0.5 = 138.
                lp.height = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
                lp.gravity = Gravity.BOTTOM;
                window.setAttributes(lp);
            }
        }

        commentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Focus is taken first, and the keyboard request is delayed 150 ms so that it
                // comes after the dialog window is shown.
                commentEdit.setFocusable(true);
                commentEdit.setFocusableInTouchMode(true);
                commentEdit.requestFocus();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) commentEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 150);
                if (listener != null) {
                    listener.onDialogShown();
                }
            }
        });

        commentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled because both the key-down and key-up events reach this
                // listener, and one press must submit once.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (listener != null) {
                        listener.onCommentSubmitted(commentEdit.getText().toString());
                    }
                    commentEdit.clearFocus();
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Analytics click hook, called before the click is handled.
                VdsAgent.onClick(this, v);
                if (listener != null) {
                    listener.onCommentSubmitted(commentEdit.getText().toString());
                }
                commentEdit.clearFocus();
                dismiss();
            }
        });

        setupTextWatcher();

        return commentDialog;
    }

    private void setupTextWatcher() {
        commentEdit.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            // Compared against the rounded result of calculateWeightedLength, not the character
            // count.
            private double maxLength = 30;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = commentEdit.getSelectionStart();
                selectionEnd = commentEdit.getSelectionEnd();
                // The watcher is removed while trimming so that its own deletions don't re-enter
                // afterTextChanged.
                commentEdit.removeTextChangedListener(this);

                // Deletes one character before the cursor per pass until the weighted length fits;
                // pasting to 61 ASCII characters gives 30.5, which rounds to 31, and one deletion
                // leaves 60, weighted 30, which ends the loop.
                while (calculateWeightedLength(s.toString()) > maxLength) {
                    s.delete(selectionStart - 1, selectionEnd);
                    selectionStart--;
                    selectionEnd--;
                }
                commentEdit.setSelection(selectionStart);
                commentEdit.addTextChangedListener(this);

                getCurrentLength();
            }
        });
    }

    // ASCII 字符计 0.5，其他字符计 1
    private long calculateWeightedLength(CharSequence sequence) {
        double currentLength = 0;
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            if (c >= 1 && c <= 126) {
                currentLength += 0.5;
            } else {
                currentLength++;
            }
        }
        return Math.round(currentLength);
    }

    private long getCurrentLength() {
        return calculateWeightedLength(commentEdit.getText().toString());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, including back and touch outside, not only after a submit.
        commentEdit.clearFocus();
        if (listener != null) {
            listener.onDialogDismissed();
        }
    }

    public interface CommentListener {
        /**
         * Receives the raw field text, which can be empty.
         */
        void onCommentSubmitted(String comment);
        void onDialogShown();
        void onDialogDismissed();
    }
}
