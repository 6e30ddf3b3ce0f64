/*
 * Stand-in for com.baoyz.actionsheet.ActionSheet (a bottom sheet of buttons), which no registry
 * serves: called members only. show() adds it over the activity's content; a tap on a button tells
 * the listener its index and dismisses it, Cancel or a tap outside dismisses it as cancelled.
 */
package com.baoyz.actionsheet;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ActionSheet extends Fragment {
    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private String cancelTitle = "Cancel";
    private String[] otherTitles = new String[0];
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;
    private FragmentManager fragmentManager;
    private boolean dismissed;

    /**
     * The context is ignored here; the library's builder keeps it and uses it to create the sheet
     * fragment.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    public static class Builder {
        private final ActionSheet sheet = new ActionSheet();

        Builder(FragmentManager fragmentManager) {
            sheet.fragmentManager = fragmentManager;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            sheet.fragmentManager.beginTransaction().add(android.R.id.content, sheet).commitNowAllowingStateLoss();
            return sheet;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(0x88000000);
        root.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) dismiss(true);
            }
        });
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < otherTitles.length; i++) {
            final int index = i;
            buttons.addView(button(otherTitles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss(false);
                    if (listener != null) listener.onOtherButtonClick(ActionSheet.this, index);
                }
            }));
        }
        buttons.addView(button(cancelTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(true);
            }
        }));
        root.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return root;
    }

    private Button button(String title, View.OnClickListener onClick) {
        Button b = new Button(getContext());
        b.setText(title);
        b.setOnClickListener(onClick);
        return b;
    }

    private void dismiss(boolean isCancel) {
        if (dismissed) return;
        dismissed = true;
        fragmentManager.beginTransaction().remove(this).commitNowAllowingStateLoss();
        if (listener != null) listener.onDismiss(this, isCancel);
    }
}
