/*
 * EditText that shows a clear icon in its right compound-drawable slot while it holds text, and
 * clears the text when an UP touch lands in the right padding area. A TextWatcher toggles the icon
 * on each edit through setClearIconVisible. While the view is disabled, that method shows the
 * original right drawable instead. setEnabled re-applies the icon afterwards.
 */
package com.jaltalix.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带删除功能的编辑控件
 */
public class TextBox extends EditText {
    private Drawable mDrawableClean;
    private Drawable mDrawableOld;
    private boolean mIconVisible;
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            setClearIconVisible(s.length() > 0);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public TextBox(Context context) {
        this(context, null);
    }

    public TextBox(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public TextBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Any right drawable from the layout is kept as mDrawableOld and also used as the clear
        // icon. Only when there is none is ic_edit_clear loaded. Bounds are set because
        // setCompoundDrawables does not size the drawable.
        mDrawableOld = mDrawableClean = getCompoundDrawables()[2];
        if (mDrawableClean == null) {
            mDrawableClean = AndroidCompat.getDrawable(getResources(), R.mipmap.ic_edit_clear);
            mDrawableClean.setBounds(0, 0, mDrawableClean.getIntrinsicWidth(), mDrawableClean.getIntrinsicHeight());
        }
        setClearIconVisible(getText().length() > 0);
        addTextChangedListener(mTextWatcher);
    }

    protected void setClearIconVisible(boolean visible) {
        if (!isEnabled()) {
            setCompoundDrawables(getCompoundDrawables()[0], 
                    getCompoundDrawables()[1], 
                    mDrawableOld,
                    getCompoundDrawables()[3]);
            return;
        }
        
        mIconVisible = visible;
        // With no text, the slot goes back to the original right drawable, which is null if the
        // layout gave none.
        Drawable right = visible ? mDrawableClean : mDrawableOld;
        setCompoundDrawables(getCompoundDrawables()[0], 
                getCompoundDrawables()[1], 
                right,
                getCompoundDrawables()[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_UP && isEnabled() && getCompoundDrawables()[2] != null) {
            // The hit area is the strip between the right padding edge and the view width, which
            // holds the right drawable. The event still goes to super afterwards.
            boolean touchable = e.getX() > (getWidth() - getTotalPaddingRight()) 
                    && (e.getX() < getWidth());
            if (touchable) {
                setText("");
            }
        }

        return super.onTouchEvent(e);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        // Runs after super.setEnabled: while disabled, setClearIconVisible shows the original
        // drawable and keeps mIconVisible, so enabling again brings the clear icon back.
        if (mIconVisible) {
            setClearIconVisible(getText().length() > 0);
        }
    }
}
