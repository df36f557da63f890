/*
 * Header bar view that inflates view_pagehead into itself and exposes its left button, two right
 * buttons and title text as public fields for callers to wire up.
 */
package com.velsalio.ecardkeyb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalio.ecardkeyb.R;

public class PageHead extends RelativeLayout{
    /**
     * Holds only what setTitle() last stored; it is not read back from TitleView and stays null
     * until set.
     */
    private String title;
    private Context mContext;
    public ImageView LeftBnt;
    public ImageView Right01Bnt;
    public ImageView Right02Bnt;
    public TextView TitleView;

    public PageHead(Context context) {
        super(context);
        mContext = context;
        InitView();
    }

    public PageHead(Context context, AttributeSet attr) {
        super(context,attr);
        mContext = context;
        InitView();
    }

    /***
     * 初始化，inflate布局，从里面拿到对象
     */
    private void InitView(){
        LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the layout's views as children, which is why the
        // findViewById calls below find them.
        mInflater.inflate(R.layout.view_pagehead, this);

        LeftBnt = (ImageView)findViewById(R.id.HeadLeftimageView);
        Right01Bnt = (ImageView)findViewById(R.id.HeadRight01imageView);
        Right02Bnt = (ImageView)findViewById(R.id.HeadRight02imageView);
        TitleView = (TextView) findViewById(R.id.HeadTitletextView);
    }

    public String getTitle() {
        return title;
    }

    /**
     * TitleView is non-null here because both constructors run InitView() before returning.
     */
    public void setTitle(String title) {
        this.title = title;
        TitleView.setText(title);
    }
}
