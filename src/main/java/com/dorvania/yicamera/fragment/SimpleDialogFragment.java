/*
 * Builds a general two-button dialog whose title, message, button labels and colours, custom body
 * and extra views are set through chained setters before showing, and are all applied in
 * onCreateView. What was set decides which buttons appear and whether the dialog can be cancelled:
 * without a main listener only the right button shows, and with no listener at all an outside tap
 * dismisses it. Standard button taps go to buttonClickListener, which calls onCancel for the left
 * button and onConfirm for the right. The extra views report to a separate listener, and show runs
 * its transaction at once.
 */
package com.dorvania.yicamera.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;

/**
 * Des: 公共dialog
 */
public class SimpleDialogFragment extends DialogFragment {

    private String title;
    private String leftText;
    /**
     * This is a colour resource id, not a colour value, and 0 keeps the layout's own colour;
     * rightTextColor works the same way.
     */
    private int leftTextColor;
    private String rightText;
    private int rightTextColor;
    private CharSequence message;
    private SimpleDialogCallback listener;
    private int reserved = 0;
    private View contentView;
    private View leftExtraView = null;
    private View rightExtraView = null;
    private SimpleDialogCallback extraListener;
    /**
     * When true, hides the left button and the divider, just as a missing listener does.
     */
    private boolean compactMode = false;
    /**
     * When false, a button tap still calls the listener but leaves the dialog open.
     */
    private boolean dismissOnClick = true;
    /**
     * 1 centres the message, 2 aligns it right, and any other value aligns it left; it is read
     * only when a title is set.
     */
    private int gravity = 0;

    public static SimpleDialogFragment newInstance() {
        return newInstance(null);
    }

    public static SimpleDialogFragment newInstance(SimpleDialogCallback listener) {
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setListener(listener);
        // The fragment is retained across configuration changes, so the fields set by the setters
        // survive an activity recreation without being written to the bundle.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View contentView = inflater.inflate(R.layout.fragment_simple_dialog, container);
        TextView tvAntsDialogContent = (TextView) contentView.findViewById(R.id.tvAntsDialogContent);
        tvAntsDialogContent.setMovementMethod(LinkMovementMethod.getInstance());
        //将URLSpan替换为自定义的点击span
        if (message instanceof Spannable) {

            int end = message.length();

            Spannable sp = (Spannable) message;

            URLSpan[] urls = sp.getSpans(16, end, URLSpan.class);

            // The message is copied into a builder so that each URLSpan range can carry an
            // UrlClickSpan, which shows the link in a toast when tapped.
            SpannableStringBuilder style = new SpannableStringBuilder(message);

            // clearSpans removes every copied span, so the builder holds only the click spans that
            // the loop sets.
            style.clearSpans();//should clear old spans
            for (URLSpan url : urls) {
                UrlClickSpan myURLSpan = new UrlClickSpan(url.getURL(), getActivity());
                style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvAntsDialogContent.setText(style);
        }
        tvAntsDialogContent.setText(message);

        Button leftButton = (Button) contentView.findViewById(R.id.btnAntsDialogLeft);
        // A null label falls back to the string resource, and that default is written back to the
        // field, so a retained fragment keeps it when the view is created again.
        if (leftText == null) {
            leftText = getString(R.string.cancel);
        }
        if (leftTextColor != 0) {
            leftButton.setTextColor(getResources().getColor(leftTextColor));
        }
        leftButton.setText(leftText);
        leftButton.setOnClickListener(buttonClickListener);

        Button rightButton = (Button) contentView.findViewById(R.id.btnAntsDialogRight);
        if (rightText == null) {
            rightText = getString(R.string.ok);
        }
        if (rightTextColor != 0) {
            rightButton.setTextColor(getResources().getColor(rightTextColor));
        }
        rightButton.setText(rightText);
        rightButton.setOnClickListener(buttonClickListener);

        // this.contentView is the view passed to setCustomContent, not the local inflated layout;
        // it replaces all children of the scroll view.
        if (this.contentView != null) {
            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.svAntsDialogContent);
            scrollView.removeAllViews();
            scrollView.addView(this.contentView);
        }

        // Example: with setListener(null) and compactMode false this branch still runs, leaving
        // only the right button, which gets its own bottom background.
        if (compactMode || this.listener == null) {
            contentView.findViewById(R.id.lineAntsDialog).setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.btn_simple_dialog_bottom);
        }

        //未设置任何回调时，允许点击外部取消对话框
        if (this.listener == null && extraListener == null) {
            setCancelableFlag(true);
        }

        if (title != null) {
            TextView tvAntsDialogTitle = (TextView) contentView.findViewById(R.id.tvAntsDialogTitle);
            tvAntsDialogTitle.setVisibility(View.VISIBLE);
            tvAntsDialogTitle.setText(title);
            // With a title, the message becomes 16sp in black70 and follows the gravity setting;
            // without a title the layout defaults stay and gravity is ignored.
            tvAntsDialogContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            if (gravity == 1) {
                tvAntsDialogContent.setGravity(Gravity.CENTER);
            } else if (gravity == 2) {
                tvAntsDialogContent.setGravity(Gravity.RIGHT);
            } else {
                tvAntsDialogContent.setGravity(Gravity.LEFT);
            }

            tvAntsDialogContent.setTextColor(getResources().getColor(R.color.black70));
        }

        // Either extra view hides both standard buttons and both dividers, so taps must then be
        // handled through the extra views.
        if (leftExtraView != null || rightExtraView != null) {
            contentView.findViewById(R.id.lineAntsDialog).setVisibility(View.GONE);
            contentView.findViewById(R.id.ivVerticalLine).setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }

        // The left extra view reports onConfirm and the right one reports onCancel, the reverse of
        // the standard buttons; these handlers do not dismiss the dialog.
        if (extraListener != null) {
            if (leftExtraView != null) {
                leftExtraView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extraListener.onConfirm(SimpleDialogFragment.this);
                    }
                });
            }
            if (rightExtraView != null) {
                rightExtraView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extraListener.onCancel(SimpleDialogFragment.this);
                    }
                });
            }
        }

        return contentView;
    }

    public void showDialog(FragmentManager manager) {
        this.show(manager, "SimpleDialogFragment");
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        this.show(transaction, tag);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int r = super.show(transaction, tag);
        // Running the pending transactions adds the dialog before show returns, rather than on a
        // later pass of the main loop.
        getFragmentManager().executePendingTransactions(); //立即执行挂起的事务
        return r;
    }

    public SimpleDialogFragment setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
        return this;
    }

    public SimpleDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public SimpleDialogFragment setLeftText(String text) {
        this.leftText = text;
        return this;
    }

    public SimpleDialogFragment setLeftTextColor(int leftTextColor) {
        this.leftTextColor = leftTextColor;
        return this;
    }

    public SimpleDialogFragment setRightText(String text) {
        this.rightText = text;
        return this;
    }

    public SimpleDialogFragment setRightTextColor(int rightTextColor) {
        this.rightTextColor = rightTextColor;
        return this;
    }

    /**
     * onCreateView can still switch this to true when neither listener is set.
     */
    public SimpleDialogFragment setCancelableFlag(boolean flag) {
        this.setCancelable(flag);
        return this;
    }

    public SimpleDialogFragment setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public SimpleDialogFragment setContentGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public SimpleDialogFragment setListener(SimpleDialogCallback listener) {
        this.listener = listener;
        return this;
    }

    public SimpleDialogFragment setCustomContent(View contentView) {
        this.contentView = contentView;
        return this;
    }

    public SimpleDialogFragment setLeftExtraView(View leftExtraView) {
        this.leftExtraView = leftExtraView;
        return this;
    }

    public SimpleDialogFragment setRightExtraView(View rightExtraView) {
        this.rightExtraView = rightExtraView;
        return this;
    }

    public SimpleDialogFragment setExtraListener(SimpleDialogCallback extraListener) {
        this.extraListener = extraListener;
        return this;
    }

    public SimpleDialogFragment setCompactMode() {
        this.compactMode = true;
        return this;
    }

    public SimpleDialogFragment setCompactMode(boolean compact) {
        this.compactMode = compact;
        return this;
    }

    /**
     * When dismissOnClick is set, the dialog is dismissed before the listener runs; a view id
     * other than the two buttons only triggers that dismiss.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dismissOnClick) {
                dismiss();
            }
            if (listener != null) {
                if (v.getId() == R.id.btnAntsDialogLeft) {
                    listener.onCancel(SimpleDialogFragment.this);
                } else if (v.getId() == R.id.btnAntsDialogRight) {
                    listener.onConfirm(SimpleDialogFragment.this);
                }
            }
        }
    };

    /**
     * Stands in for URLSpan: a tap shows the URL in a short toast using the activity passed at
     * creation, and does not open the link.
     */
    private static class UrlClickSpan extends ClickableSpan {

        private String url;
        private Context cxt;

        UrlClickSpan(String url, Context cxt) {
            this.url = url;
            this.cxt = cxt;
        }

        @Override
        public void onClick(View widget) {
            // Concatenating with the empty string turns a null url into the text null instead of
            // passing null to makeText.
            Toast.makeText(cxt, "" + url, Toast.LENGTH_SHORT).show();
        }
    }
}
