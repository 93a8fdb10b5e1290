/*
 * Shows a book in a web view, one HTML file per page in a single directory: "index.html",
 * "v<number>.html" pages and "n<number>.html" pages. onStart reads the start URL and page counts
 * from the intent. For remote books it may refresh the counts from a data.json file beside the
 * start page. It loads the first page once and moves the book to the head of a serialized history
 * list. The buttons and the back key work out sibling file names from the current URL. Each page
 * start runs checkLastPage, which rebuilds the toolbar from the file name and page counts, and the
 * web view stays hidden until 500 ms after the page finishes.
 */
package com.galvorio.atomic.ereader.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.CacheManager;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.util.ReadHistoryItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationActivity extends NaBaseLayoutActivity {
    private static final String HISTORY_FILE_NAME = "history.obj";
    public static final int NORMAL_MODE = 1;
    public static final int READ_MODE = 0;
    protected ImageButton returnButton;
    private MyWebView wvMain;
    private ImageView nextPage, bigIv, smallIv, lastPage, btnList;
    private ImageView pageMap;
    private FrameLayout listMap;
    private LinearLayout pageVread;
    /**
     * mUrl holds the normalized start URL, and returnUrl holds the last non-"n" page started,
     * which the return button reloads from an "n" page.
     */
    private String mUrl, mPrevious, mNext, returnUrl, mCover, mRtype;
    private LinearLayout mLlRoot;

    /**
     * nMaxPage counts the "n" pages and vMaxPage the "v" pages; they gate the next button in
     * checkLastPage. An nMaxPage of 0 means the book has no index, so reading starts at v1.html
     * and the catalog button stays hidden.
     */
    private int mMaxPage, nMaxPage, vMaxPage;
    private int mode = NORMAL_MODE;

    private boolean nextEnabled = true;

    private boolean lastEnabled = true;

    private Boolean inputLock = false;
    /**
     * Zoom value handed to MyWebView.setScaleValue, kept between 98 and 298 in steps of 50 by the
     * two zoom buttons. Every navigation resets it to 98.
     */
    private double size = 98.0;

    /**
     * Set in onStart for any start URL that is not http or https; the delayed show message logs
     * only when this is false.
     */
    private boolean isLocal = false;

    private AnimationDrawable mAnimation;

    /**
     * Taken from the intent extras, or "local" when absent, and sent unchanged in the log query.
     */
    private String p3, p4;

    /**
     * Created on the thread that builds the activity, so its messages run there. Message 0 hides
     * the web view when a page starts, and message 1 shows it again after a finished load.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    wvMain.setVisibility(View.VISIBLE);
                    if(!isLocal){
                        String p1;
                        // For a remote book, the code depends on the finished page's name and on
                        // mRtype. For example, "n4.html" in a "paper" book gives 72, and "v2.html"
                        // in any other type gives 61.
                        if (isContent(webUrl)) {
                            if (mRtype.equals("paper")) {
                                p1 = "72";
                            } else {
                                p1 = "71";
                            }
                        } else {
                            if (mRtype.equals("paper")) {
                                p1 = "62";
                            } else {
                                p1 = "61";
                            }
                        }
                        // The log uses webUrl, which is the URL recorded by onPageFinished 500 ms
                        // before this message runs.
                        new DoLogTask().execute("p1=" + p1 +
                                "&p3=" + p3 +
                                "&p4=" + p4 +
                                "&p5=" + webUrl
                        );
                    }
                    break;
                case 0:
                    wvMain.setVisibility(View.INVISIBLE);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Written by onPageFinished and read by message 1 of mHandler.
     */
    public String webUrl;

    @Override
    public void onSetContentView() {
        setContentView(R.layout.paper_navigation);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views and their listeners are bound once here; onStart and the web view client
        // expect these fields to be set.
        bindValue();
    }

    private void bindValue() {
        mLlRoot = (LinearLayout) findViewById(R.id.ll_root);
        pageVread = (LinearLayout) findViewById(R.id.page_vread_bottom);
        returnButton = (ImageButton) super.findViewById(R.id.page_vread_title_back);
        listMap = (FrameLayout) findViewById(R.id.list_map);
        wvMain = (MyWebView) findViewById(R.id.wv_main);
        // WebView.setInitialScale takes a percentage, and 98 matches the value that size is reset
        // to.
        wvMain.setInitialScale(98);
        WebSettings settings = wvMain.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        settings.setLoadWithOverviewMode(true);
        wvMain.setHorizontalScrollBarEnabled(false);
        wvMain.setFocusable(false);
        wvMain.clearFocus();
        wvMain.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wvMain.setWebViewClient(new MyWebViewClient());
        pageMap = (ImageView) findViewById(R.id.bg_btn_map);
        // The map button starts shown and tappable.
        pageMap.setVisibility(View.VISIBLE);
        pageMap.setClickable(true);
        pageMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toMap();
            }
        });
        btnList = (ImageView) findViewById(R.id.page_vread_title_catalog);
        // The catalog button starts hidden; checkLastPage shows it on "v" pages when nMaxPage is
        // not 0.
        btnList.setVisibility(View.INVISIBLE);
        btnList.setClickable(false);
        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                toIndex();
            }
        });
        bigIv = (ImageView) findViewById(R.id.page_vread_big);
        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
        // Both zoom buttons start hidden. checkLastPage shows them only on "v" pages of a magazine
        // on platform levels below HONEYCOMB.
        bigIv.setVisibility(View.INVISIBLE);
        bigIv.setClickable(false);
        bigIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming in goes 98 → 148 → 198 → 248 → 298. Reaching 148 re-enables the zoom-out
                // icon, and the step from 248 to 298 greys out this button's icon. At 298 a tap
                // does nothing.
                if (size < 248.0) {
                    size = size + 50;
                    MyWebView.setScaleValue(wvMain, size);
                    if (size == 148.0) {
                        smallIv.setImageResource(R.drawable.page_vread_bottom_small);
                    }
                } else if (size == 248.0) {
                    size = size + 50;
                    MyWebView.setScaleValue(wvMain, size);
                    bigIv.setImageResource(R.drawable.page_vread_bottom_big_disable);
                }
            }
        });
        smallIv = (ImageView) findViewById(R.id.page_vread_small);
        smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
        smallIv.setVisibility(View.INVISIBLE);
        smallIv.setClickable(false);
        smallIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zooming out goes 298 → 248 → 198 → 148 → 98. Reaching 248 restores the zoom-in
                // icon, and the step from 148 to 98 greys out this icon. At 98 a tap does nothing.
                if (size > 148.0) {
                    size = size - 50;
                    MyWebView.setScaleValue(wvMain, size);
                    if (size == 248.0) {
                        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
                    }
                } else if (size == 148.0) {
                    size = size - 50;
                    MyWebView.setScaleValue(wvMain, size);
                    smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
                }
            }
        });
        if (returnButton != null) {
            returnButton.setClickable(true);
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On an "n" page this reloads returnUrl, the last non-"n" page, with zoom
                    // reset. Elsewhere it calls onBackPressed instead of stepping back through the
                    // web view history.
                    if (isContent(wvMain.getUrl())) {
                        size = 98.0;
                        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
                        smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
                        wvMain.loadUrl(returnUrl);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                    } else {
                        onBackPressed();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }
                }
            });
        }

        nextPage = (ImageView) findViewById(R.id.page_vread_next);
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toNext();
            }
        });
        lastPage = (ImageView) findViewById(R.id.page_vread_last);
        lastPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toPrevious();
            }
        });
    }

    private void initProgressBar() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // The intent must carry extras, because getExtras() is dereferenced directly. Missing int
        // extras read as 0.
        mUrl = intent.getExtras().getString("rid");
        mCover = intent.getExtras().getString("rcover");
        mMaxPage = intent.getExtras().getInt("maxPage");
        nMaxPage = intent.getExtras().getInt("nMaxPage");
        vMaxPage = intent.getExtras().getInt("vMaxPage");
        p3 = intent.getExtras().getString("p3") == null ? "local" : intent.getExtras().getString("p3");
        p4 = intent.getExtras().getString("p4") == null ? "local" : intent.getExtras().getString("p4");
        mRtype = intent.getExtras().getString("rtype") == null ? "paper" : intent.getExtras().getString("rtype");
        if (mUrl != null && !mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
            isLocal = true;
            if (!mUrl.startsWith("content://") && !mUrl.startsWith("file://")) {
                mUrl = "file:///" + mUrl;
            }
        } else if (mUrl != null && (mUrl.startsWith("http://") || mUrl.startsWith("https://"))) {
            isLocal = false;
            // Everything up to and including the last "/" is kept, so ".../issue/index.html" gives
            // ".../issue/data.json".
            String p = mUrl.substring(0, mUrl.lastIndexOf("/") + 1);
            String jsonUrl = p + "data.json";

            //load json
            HashMap<String, Object> root = loadData(jsonUrl);
            if (root != null && !root.isEmpty()) {
                String np = (String) root.get("nmaxPage");
                if (np != null && !np.trim().equals("")) {
                    // These strings must be decimal integers. When present and non-blank, they
                    // replace the page counts from the intent.
                    nMaxPage = Integer.valueOf(np);
                }
                String vp = (String) root.get("vmaxPage");
                if (vp != null && !vp.trim().equals("")) {
                    vMaxPage = Integer.valueOf(vp);
                }
            }

        }


        // Books without "n" pages open at v1.html in the same directory, whatever start file was
        // passed.
        if (nMaxPage == 0) {
            String p = mUrl.substring(0, mUrl.lastIndexOf("/") + 1);
            mUrl = p + "v1.html";
        }
        wvMain.setMaxPage(mMaxPage);
        // Only the first start opens the start page; coming back keeps the page being read.
        if (wvMain.getUrl() == null) {
            wvMain.loadUrl(mUrl);
        }
        wvMain.requestFocus();
        wvMain.bringToFront();
        // This runs on every start, including a return to the activity, so the book moves back to
        // the head of the history each time.
        saveReadHistory();
    }


    /**
     * With a network connection, CacheManager.writeToDiskCache is called for the URL first.
     * Offline, the method gives null unless a disk copy already exists. The content is then read
     * through CacheManager.
     */
    private HashMap<String, Object> loadData(String url) {
        HashMap<String, Object> root = null;
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            CacheManager.writeToDiskCache(url);
        } else {
            if (!CacheManager.hasDiskCache(url, "")) {
                return root;
            }
        }
        final String content = CacheManager.getInstance(
                getApplicationContext()).loadFile(url);
        try {
            // The stored text is wrapped in braces before parsing, so it is expected to be an
            // object body such as "root": {...}. Text that does not parse leaves root null, and
            // the intent's page counts stand.
            root = loadJson(new JSONObject("{" + content + "}"));
        } catch (JSONException e) {
        }
        return root;
    }


    /**
     * Returns an empty map when there is no "root" object. The fields that give the page counts
     * depend on mRtype: pageNumber and articleNumber for "magazine", versionNumber and newsNumber
     * otherwise. Missing fields become "".
     */
    private HashMap<String, Object> loadJson(JSONObject doc) {

        JSONObject head = doc.optJSONObject("root");
        HashMap<String, Object> result = new HashMap<String, Object>(12);
        if (head != null) {
            if (mRtype.equals("magazine")) {
                result.put("ID", head.optString("id"));
                result.put("publishDate", head.optString("issue", ""));
                result.put("vmaxPage", head.optString("pageNumber", ""));
                result.put("nmaxPage", head.optString("articleNumber", ""));
            } else {
                result.put("ID", head.optString("id"));
                result.put("publishDate", head.optString("issue", ""));
                result.put("vmaxPage", head.optString("versionNumber", ""));
                result.put("nmaxPage", head.optString("newsNumber", ""));
            }
            // Every key of "root" is then copied as well, so a key named like one of the entries
            // above overwrites that entry.
            Iterator<?> keys = head.keys();
            while (keys.hasNext()) {
                Object obj = keys.next();
                if (obj instanceof String) {
                    result.put(obj.toString(), head.opt(obj.toString()));
                }
            }
            return result;
        }
        return result;
    }

    /**
     * True when the file name after the last "/" starts with "n". A string without "/" is tested
     * as a whole.
     */
    public boolean isContent(String current) {
        if (current.substring(current.lastIndexOf("/") + 1).startsWith("n")) {
            return true;
        }
        return false;
    }

    /**
     * Compares the file name only, ignoring case, so "INDEX.HTML" also counts.
     */
    public boolean isIndex(String current) {
        if (current.substring(current.lastIndexOf("/") + 1).equalsIgnoreCase("index.html")) {
            return true;
        }
        return false;
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!isIndex(url)) {
                lastPage.setImageResource(R.drawable.page_bottom_last);
            }
            wvMain.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webUrl = url;
            // The 500 ms delay keeps the web view hidden until that time after the load finishes,
            // and only then is the log sent.
            mHandler.sendEmptyMessageDelayed(1, 500);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Toolbar state is rebuilt from the target URL before the load completes, then the
            // view is hidden right away.
            checkLastPage(url);
            mHandler.sendEmptyMessage(0);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A missing page file goes back one page and shows a short toast, and a failed host
            // lookup shows a longer toast. Any other error code is ignored.
            switch (errorCode) {
                case ERROR_FILE_NOT_FOUND:
                    toPrevious();
                    Toast.makeText(getApplicationContext(), "已经是最后一页", Toast.LENGTH_SHORT).show();
                    break;
                case ERROR_HOST_LOOKUP:
                    Toast.makeText(NavigationActivity.this, "服务器连接失败", Toast.LENGTH_LONG).show();
                    break;
                case ERROR_CONNECT:
                    // Moves two entries back in the web view history.
                    view.goBackOrForward(-2);
                    break;
            }
        }
    }

    /**
     * The history is a serialized List<ReadHistoryItem> in the app's files directory, stored
     * newest first.
     */
    private void saveReadHistory() {
        File file = getFileStreamPath(HISTORY_FILE_NAME);
        try {
            List<ReadHistoryItem> items;
            if (!file.exists()) {
                items = new ArrayList<ReadHistoryItem>();
            } else {
                FileInputStream fis = new FileInputStream(file);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    items = (List<ReadHistoryItem>) ois.readObject();
                    ois.close();
                } catch (Exception e) {
                    // A corrupt file, or one written by an older ReadHistoryItem, gives way to a
                    // new history.
                    items = new ArrayList<ReadHistoryItem>();
                } finally {
                    fis.close();
                }
            }
            ReadHistoryItem item = buildItem();
            // Matching uses ReadHistoryItem.equals, and remove drops only the first equal entry.
            if (items.contains(item)) {
                items.remove(item);
            }

            items.add(0, item);

            // MODE_PRIVATE replaces the whole file with the updated list.
            FileOutputStream fos = openFileOutput(HISTORY_FILE_NAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(items);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            // Any other failure, such as a failed write, is rethrown unchecked, which ends onStart
            // with an exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the start URL and cover are recorded. Because onStart resets mUrl from the intent, the
     * entry is the book's start page rather than the page being read.
     */
    private ReadHistoryItem buildItem() {
        ReadHistoryItem result = new ReadHistoryItem();
        result.mUrl = mUrl;
        result.mCover = mCover;
        return result;
    }

    /**
     * Takes the next URL from the current one, loads it, resets zoom to 98 and turns the previous
     * icon on. checkLastPage then adjusts the buttons when the page starts.
     */
    public void toNext() {
        String current = wvMain.getUrl();
        mNext = nextUrl(current);
        wvMain.loadUrl(mNext);
        // Kept only until the next onStart, which reads mUrl from the intent again.
        mUrl = mNext;
        size = 98;
        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
        smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
        lastPage.setImageResource(R.drawable.page_bottom_last);
    }

    /**
     * Does nothing on the index. Page 1 of either series goes to the index (v1.html when nMaxPage
     * is 0). For example, ".../n3.html" loads ".../n2.html" and ".../v5.html" loads ".../v4.html".
     */
    private void toPrevious() {
        String p = wvMain.getUrl().substring(0, wvMain.getUrl().lastIndexOf("/") + 1);
        int i = getPageNo(wvMain.getUrl());
        if (!isIndex(wvMain.getUrl())) {
            if (i == 1) {
                toIndex();
            } else {
                if (isContent(wvMain.getUrl())) {
                    mPrevious = p + "n" + (i - 1) + ".html";
                } else {
                    mPrevious = p + "v" + (i - 1) + ".html";
                }
                size = 98;
                bigIv.setImageResource(R.drawable.page_vread_bottom_big);
                smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);

                wvMain.loadUrl(mPrevious);
                // Stepping back always leaves a later page, so next is turned on before
                // checkLastPage runs for the new page.
                enableNextButton();
            }
        }
    }

    /**
     * From the index, the next page is v2.html when isPaper() is true and v1.html otherwise.
     * "n3.html" gives "n4.html", and any other name is treated as a "v" page, so "x.html" (page 0)
     * gives "v1.html".
     */
    private String nextUrl(String current) {
        String p = current.substring(0, current.lastIndexOf("/") + 1);
        int i = getPageNo(current);
        String nextUrl;
        if (isIndex(current)) {
            if (isPaper()) {
                nextUrl = p + "v2.html";
            } else {
                nextUrl = p + "v1.html";
            }
        } else if (isContent(current)) {
            nextUrl = p + "n" + (i + 1) + ".html";
        } else {
            nextUrl = p + "v" + (i + 1) + ".html";
        }
        return nextUrl;
    }

    /**
     * Resets zoom, then loads v1.html in books without "n" pages and index.html otherwise. It
     * greys out the previous icon and turns next on.
     */
    private void toIndex() {
        size = 98;
        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
        smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
        String p = wvMain.getUrl().substring(0, wvMain.getUrl().lastIndexOf("/") + 1);
        if (nMaxPage == 0) {
            wvMain.loadUrl(p + "v1.html");
        } else {
            wvMain.loadUrl(p + "index.html");
        }
        lastPage.setImageResource(R.drawable.page_read_bottom_invalid_last);
        enableNextButton();
    }

    /**
     * Resets zoom and loads v1.html from the current directory.
     */
    private void toMap() {
        size = 98;
        bigIv.setImageResource(R.drawable.page_vread_bottom_big);
        smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
        String p = wvMain.getUrl().substring(0, wvMain.getUrl().lastIndexOf("/") + 1);
        wvMain.loadUrl(p + "v1.html");
    }

    /**
     * Runs in four passes, and later passes override earlier ones: index or not, "v" pages, "n" or
     * not, then the next button by page count.
     */
    private void checkLastPage(String current) {
        if (isIndex(current)) {
            lastPage.setImageResource(R.drawable.page_read_bottom_invalid_last);
            enableNextButton();
            pageVread.setVisibility(View.GONE);
            pageMap.setVisibility(View.VISIBLE);
            pageMap.setClickable(true);
            btnList.setVisibility(View.INVISIBLE);
            btnList.setClickable(false);
        } else {
            lastPage.setImageResource(R.drawable.page_bottom_last);
            lastPage.setClickable(true);
            pageVread.setVisibility(View.VISIBLE);
            bigIv.setVisibility(View.INVISIBLE);
            bigIv.setClickable(false);
            smallIv.setVisibility(View.INVISIBLE);
            smallIv.setClickable(false);
        }
        // On a "v" page, the zoom buttons appear only for magazines on older platforms. The map
        // button is hidden on every "v" page, and previous is disabled on v1.html.
        if (isMap(current)) {
            if (mRtype.equals("magazine")) {
                // Build.VERSION.SDK is the platform level as a string, so it is parsed before
                // being compared with HONEYCOMB (11).
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB) {
                    bigIv.setVisibility(View.VISIBLE);
                    bigIv.setClickable(true);
                    smallIv.setVisibility(View.VISIBLE);
                    smallIv.setClickable(true);
                }
            }
            if (nMaxPage == 0) {
                btnList.setVisibility(View.INVISIBLE);
                btnList.setClickable(false);
            } else {
                btnList.setVisibility(View.VISIBLE);
                btnList.setClickable(true);
            }
            if (current.substring(current.lastIndexOf("/") + 1).equalsIgnoreCase("v1.html")) {
                lastPage.setImageResource(R.drawable.page_read_bottom_invalid_last);
                lastPage.setClickable(false);
                enableNextButton();
                pageMap.setVisibility(View.INVISIBLE);
            } else {
                pageMap.setVisibility(View.INVISIBLE);
            }
        }
        // Every non-"n" page, the index included, becomes the return target and shows the list
        // map. On n1.html, previous is disabled because toPrevious would go to the index.
        if (!isContent(current)) {
            returnUrl = current;
            listMap.setVisibility(View.VISIBLE);
            listMap.setClickable(true);
        } else {
            if (current.substring(current.lastIndexOf("/") + 1).equalsIgnoreCase("n1.html")) {
                lastPage.setImageResource(R.drawable.page_read_bottom_invalid_last);
                lastPage.setClickable(false);
                enableNextButton();
                listMap.setVisibility(View.INVISIBLE);
                listMap.setClickable(false);
            } else {
                listMap.setVisibility(View.INVISIBLE);
                listMap.setClickable(false);
            }
        }

        // The page number is compared with the count for its series. For example, "v5.html" with
        // vMaxPage 5 disables next, and "n3.html" with nMaxPage 10 enables it. The index reads as
        // page 0, so next is disabled there only when vMaxPage is 0.
        if (current.substring(current.lastIndexOf("/") + 1).startsWith("n")) {
            if (getPageNo(current) >= nMaxPage) {
                disableNextButton();
            } else {
                enableNextButton();
            }
        } else {
            if (getPageNo(current) >= vMaxPage) {
                disableNextButton();
            } else {
                enableNextButton();
            }
        }
    }

    private void disableNextButton() {
        nextPage.setImageResource(R.drawable.page_read_bottom_invalid_next);
        nextPage.setClickable(false);
    }

    private void enableNextButton() {
        nextPage.setImageResource(R.drawable.page_bottom_next);
        nextPage.setClickable(true);
    }

    /**
     * For "index.html", the text between the first letter and ".html" is "ndex", which is not all
     * digits, so the index gives 0.
     */
    private int getPageNo(String current) {
        // The first letter of the file name and the ".html" suffix are dropped. For example,
        // "n12.html" gives 12. A non-digit or empty remainder, or a name without ".html", gives 0.
        if (current.lastIndexOf(".html") <= current.lastIndexOf("/") + 2) {
            return 0;
        }
        String no = current.substring(current.lastIndexOf("/") + 2, current.lastIndexOf(".html"));
        if (TextUtils.isDigitsOnly(no)) {
            return Integer.parseInt(no);
        }
        return 0;
    }

    /**
     * The back key is always consumed. It steps back through the web view history with zoom reset,
     * and finishes the activity only when there is no history left.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (wvMain.canGoBack()) {
                    wvMain.goBack();
                    size = 98;
                    bigIv.setImageResource(R.drawable.page_vread_bottom_big);
                    smallIv.setImageResource(R.drawable.page_vread_bottom_small_disable);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                } else {
                    this.finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * True when the file name after the last "/" starts with "v".
     */
    public boolean isMap(String current) {
        if (current.substring(current.lastIndexOf("/") + 1).startsWith("v")) {
            return true;
        }
        return false;
    }

}
