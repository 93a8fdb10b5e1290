/*
 * Base class for screens that share a toolbar. onCreate first lets the subclass set its layout
 * through onSetContentView. It then looks up the search box and button in that layout and attaches
 * the search handler. The download, update, feedback and about click listeners are built here but
 * not attached; subclasses can hook them to their own views. Each set...Focus helper passes one of
 * five screen codes to getFocus.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.view.download.DownloadView;

public abstract class NaBaseLayoutActivity extends BaseActivity {

    /**
     * One code per screen, passed to getFocus by the matching set...Focus method.
     */
    private static final int HOME = 1;
    private static final int LOCAL = 2;
    private static final int DOWN = 3;
    private static final int BOOK=4;
    private static final int READ=5;

    /**
     * Found in bindValues; null when the subclass layout lacks the view.
     */
    protected EditText etSearchName;
    protected ImageButton btnSearch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before bindValues, whose findViewById calls find nothing until the subclass
        // has set its content view.
        onSetContentView();
        bindValues();
        bindEventHandlers();
    }
  /*绑定控件*/
    private void bindValues() {
        btnSearch = (ImageButton) findViewById(R.id.ib_search);
        etSearchName = (EditText) findViewById(R.id.et_searchname);
    }

    abstract public void onSetContentView();

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Passes the typed text, possibly empty, to Search as the "key" extra, then plays the
     * push_right_in/push_left_out transition.
     */
    View.OnClickListener mSearchListener = new View.OnClickListener() {
        @Override
        // 打开搜索页面，传入输入的关键字
        public void onClick(View v) {
            startActivity(new Intent().setClass(NaBaseLayoutActivity.this, Search.class).putExtra("key", etSearchName.getText().toString()));
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }

    };

     View.OnClickListener mDownloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startActivity(new Intent().setClass(NaBaseLayoutActivity.this, DownloadView.class));
            overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }
    };

    View.OnClickListener mUpdateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The OK button has no listener, so it only closes the dialog.
            new AlertDialog.Builder(NaBaseLayoutActivity.this).setTitle(R.string.lbl_dlg_desktop_title).setMessage(R.string.msg_update).setPositiveButton(R.string.lbl_btn_ok, null).show();
        }
    };

    View.OnClickListener mFeedbackListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String reciver = "feedback@mail.example";
            String subject = "邮件标题";
            String text = "欢迎使用示例阅读器";
            // ACTION_SENDTO with a mailto: URI limits handlers to mail apps; the subject and body
            // are filled in, and the chooser asks which app to use.
            Intent email = new Intent().setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:" + reciver)).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
        }
    };

    View.OnClickListener mAboutListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // A new WebView is built per click; color 0 makes its background transparent inside
            // the dialog.
            WebView wv = new WebView(NaBaseLayoutActivity.this);
            wv.setBackgroundColor(0);
            wv.loadUrl("file:///android_asset/about.html");
            new AlertDialog.Builder(NaBaseLayoutActivity.this).setTitle(R.string.lbl_dlg_desktop_title).setView(wv).setPositiveButton(R.string.lbl_btn_ok, null).show();
        }
    };

    private boolean sendRequest = true;


    private void bindEventHandlers() {
        // Null check because a subclass layout may have no search button.
        if (btnSearch != null) {
            btnSearch.setOnClickListener(mSearchListener);
        }
    }

    protected void setHomeFocus() {
        getFocus(HOME);
    }

    protected void setLocalFocus() {
        getFocus(LOCAL);
    }

    protected void setDownFocus() {
        getFocus(DOWN);
    }
    protected void setBookFocus(){
        getFocus(BOOK);
    }
    protected void setReadFocus() {
        getFocus(READ);
    }
    private void getFocus(final int focusType) {
        if (sendRequest == true) {
            sendRequest = false;
        }
        sendRequest = true;
    }
}
