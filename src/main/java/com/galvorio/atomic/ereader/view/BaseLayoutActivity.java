/*
 * Gives every screen of the reader the same search box, back button and tab bar, which subclasses
 * inflate in onSetContentView before the views are looked up and wired. Focusing a tab button
 * opens its screen, and some tabs first run DoLogTask when the network is up. Clicking home, back
 * or search runs the listeners bound here. A shared sendRequest flag lets subclasses mark their
 * own tab as focused through the set...Focus methods without opening that tab again.
 */
package com.galvorio.atomic.ereader.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galvorio.atomic.ereader.R;
import com.galvorio.atomic.ereader.util.NetworkUtils;
import com.galvorio.atomic.ereader.view.download.DownloadView;

/**
 * Subclasses must supply a layout whose ids match the ones looked up in bindValues; most views are
 * null-checked, but btnLast and btnLocal are used directly.
 */
public abstract class BaseLayoutActivity extends BaseActivity{
		
	protected ImageView btnLocal	;
	protected ImageButton btnHome;
	protected ImageView btnLast;
	protected ImageView btnRead	;
	protected ImageView btnBook;
	protected ImageView btnDownload	;
	protected ImageView btnHistory;
	protected Button btnMore;
	protected EditText etSearchName;
	protected ImageView btnSearch;
	protected ImageButton returnButton;
	ImageButton search_del;
	
	/**
	 * Internal selectors for getFocus, each naming one tab button.
	 */
	private static final int HOME = 1;
	private static final int LOCAL = 2;
	private static final int DOWN = 3;
	private static final int BOOK = 4;
	private static final int READ = 5;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout must be set before findViewById can return views, and
        // views must be found before listeners can be bound to them.
        super.onCreate(savedInstanceState);
        onSetContentView();
        bindValues();
        bindEventHandlers();
    }
    
    /**
     * Must call setContentView; otherwise every lookup in bindValues yields null.
     */
    public abstract void onSetContentView();
    
    /**
     * Only looks up views; listeners are attached later in bindEventHandlers, apart from the clear
     * button, which is wired as soon as it is found.
     */
    private void bindValues(){    
    	btnSearch = (ImageView)this.findViewById(R.id.ib_search);
    	etSearchName = (EditText)this.findViewById(R.id.et_searchname);
        //add function delete query content
        search_del=(ImageButton)findViewById(R.id.search_del);
        if(search_del!=null){
            search_del.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    if (! etSearchName.equals("null")) {
                        etSearchName.setText("");
                    }
                }
            });
        }
    	
    	btnHome = (ImageButton)this.findViewById(R.id.btn_home);
    	btnBook = (ImageView)this.findViewById(R.id.btn_book);
    	btnRead = (ImageView)this.findViewById(R.id.btn_read);
        
    	// The back arrow in the title bar, bound below to behave like the system back key.
    	returnButton = (ImageButton)this.findViewById(R.id.page_vread_title_back);
    	
    	btnLocal = (ImageView)this.findViewById(R.id.btn_local);
    	btnLast = (ImageView)this.findViewById(R.id.btn_last);
    	
    	btnDownload = (ImageView)this.findViewById(R.id.btn_download_manager);
    	btnHistory = (ImageView)this.findViewById(R.id.page_main_navigation_icon_history);
    }    
    
    private PopupWindow mSubMenu;
	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the reference here means the popup is no longer held once the activity leaves
		// the foreground.
		if(mSubMenu != null){
			mSubMenu = null;
		}
	}
	
	private void bindEventHandlers(){
		if(btnSearch != null){
			btnSearch.setOnClickListener(mSearchListener);
		}
		if(etSearchName != null){
			// The cursor stays hidden until the field gains focus; the listener below shows it on
			// focus and hides it again on blur.
			etSearchName.setCursorVisible(false);
		    etSearchName.setOnFocusChangeListener(new View.OnFocusChangeListener(){
		    @Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){				
					etSearchName.setCursorVisible(hasFocus);
					return;
					}
				else{ 
					etSearchName.setCursorVisible(hasFocus);
					return;
				}	    					
			}
		});
		}
		
        if(returnButton != null)
		{
        	returnButton.setClickable(true);
        	returnButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// The transition is overridden right after finishing so the screen slides out
					// to the right rather than using the default animation.
					BaseLayoutActivity.this.onBackPressed();					
					BaseLayoutActivity.this.overridePendingTransition(R.anim.push_left_in,R.anim.push_right_out);				
				}
			});
		}
		
        // Home uses a click listener, while the other tabs below react to gaining focus, so moving
        // focus onto them is enough to open their screens.
        setOnClickListenerOfHome();
        
        setOnFocusChangeListenerOfBook();
        
        setOnFocusChangeListenerOfRead();
		
		btnLast.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// sendRequest is false only while getFocus is moving focus in code, so a focus
				// change made by getFocus does not start a new activity.
				if(hasFocus && sendRequest){						
					if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
						// A failed network check only shows a toast; the main screen is opened in
						// either case.
						new DoLogTask().execute(new String[]{"p1=" +1});
					}
					else{
						Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
					}
					startActivity(new Intent().setClass(BaseLayoutActivity.this, MainActivity.class));
				}
			}
			
		});
		
		btnLocal.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Unlike the other tabs, no toast is shown when the network is down; the local
				// screen opens anyway with rtype "paper".
				if(hasFocus && sendRequest){
					if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
						new DoLogTask().execute(new String[]{"p1=" +"a"});						
					}
					startActivity(new Intent().setClass(BaseLayoutActivity.this, Local.class).putExtra("rtype", "paper"));
				}
			}
			
		});
	    if(btnDownload != null){
			btnDownload.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus && sendRequest){
						if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
							new DoLogTask().execute(new String[]{"p1=" +"c"});
						}
						else{
							Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
						}
						startActivity(new Intent().setClass(BaseLayoutActivity.this, DownloadView.class));
					}
				}
				
			});	
	    }
	    if(btnHistory != null){
			btnHistory.setOnFocusChangeListener(new View.OnFocusChangeListener(){

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus && sendRequest){
						// No log task is run for history; the network is checked only to warn the
						// user before the history screen opens.
						if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
							Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
						}
						startActivity(new Intent().setClass(BaseLayoutActivity.this, ReadHistory.class));
					}
				}
				
			});	
	    }
	}
	
	View.OnClickListener mSearchListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String etValue = etSearchName.getText().toString();
			//check is null
			if(etValue == null || etValue.trim().equals("")){
				Toast.makeText(getApplicationContext(), "请输入报刊名称", Toast.LENGTH_SHORT).show();
				return;
			}
			//do search
			startActivity(new Intent().setClass(BaseLayoutActivity.this, Search.class).putExtra("key", etSearchName.getText().toString()));
			BaseLayoutActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);					
		}
	};
    
	View.OnClickListener mDownloadListener = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent().setClass(BaseLayoutActivity.this, DownloadView.class));
			BaseLayoutActivity.this.overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);	
		}
	};
	
	/*
	 * 软件更新
	 */
	View.OnClickListener mUpdateListener = new View.OnClickListener() {
    	// Shows a fixed message dialog with a single OK button; nothing is downloaded or checked.
    	public void onClick(View v) {
    		new AlertDialog.Builder(BaseLayoutActivity.this).setTitle(
					R.string.lbl_dlg_desktop_title).setMessage(
					R.string.msg_update).setPositiveButton(R.string.lbl_btn_ok, null).show();
        }
    };
    
    /*
     * 意见反馈
     */
    View.OnClickListener mFeedbackListener = new View.OnClickListener() {
    	public void onClick(View v) {
    		String reciver = "feedback@nova.example";
			String subject = "邮件标题";
			String text = "欢迎使用Nova报刊";
			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, with
			// subject and body filled in beforehand.
			Intent email = new Intent().setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:" + reciver))
					.putExtra(Intent.EXTRA_SUBJECT, subject)
					.putExtra(Intent.EXTRA_TEXT, text);
			BaseLayoutActivity.this.startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
		}
	};
	
	/*
	 * 关于我们 
	 */
	View.OnClickListener mAboutListener = new View.OnClickListener() {
		public void onClick(View view) {
			WebView wv = new WebView(BaseLayoutActivity.this);
			// A background colour of 0 is fully transparent, so the dialog's own background shows
			// behind the bundled page.
			wv.setBackgroundColor(0);
			wv.loadUrl("file:///android_asset/about.html");
			new AlertDialog.Builder(BaseLayoutActivity.this).setTitle(
					R.string.lbl_dlg_desktop_title).setView(wv).setPositiveButton(R.string.lbl_btn_ok, null)
					.show();
		}
	};
	
	/**
	 * Protected so subclasses can replace or skip the home behaviour; it is called once from
	 * bindEventHandlers.
	 */
	protected void setOnClickListenerOfHome(){
		if(btnHome != null){
	        btnHome.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {   // log
					
					  // Same log parameter as the btnLast tab, so both paths open the main screen
					  // in the same way.
					  if(NetworkUtils.isNetworkAvailable(getApplicationContext())){
						 new DoLogTask().execute(new String[]{"p1=" +1});
						}
						  else{
							 Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
							}
					
					
					startActivity(new Intent().setClass(BaseLayoutActivity.this, MainActivity.class));
				}
			});
        }
	}
	
	/**
	 * Removes the read tab's focus listener, so focusing that tab no longer opens the list screen.
	 */
	protected void queryListenerOfRead(){
		if(btnRead != null){
			btnRead.setOnFocusChangeListener(null);
		}
	}
	
	protected void queryListenerOfBook(){
		if(btnBook != null){
			btnBook.setOnFocusChangeListener(null);
		}
	}
    
	/**
	 * Shared gate read by every tab focus listener; getFocus clears it only while it moves focus.
	 */
	private boolean sendRequest = true;
    protected void setOnFocusChangeListenerOfRead(){
    	if(btnRead != null){
			btnRead.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && sendRequest) {
						Intent i = new Intent(BaseLayoutActivity.this,
								ListActivity.class);
						// The "paper" and "magazine" rtype values are what make the read and book
						// tabs open different lists within the same ListActivity.
						i.putExtra("rtype", "paper");

						startActivity(i);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_right_out);
					}
				}
			});
		}
    }
    
    protected void setOnFocusChangeListenerOfBook(){
    	if(btnBook != null){
			btnBook.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus && sendRequest) {
						Intent i = new Intent(BaseLayoutActivity.this,
								ListActivity.class);
						i.putExtra("rtype", "magazine");

						startActivity(i);
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_left_out);
					}
				}
			});
		}
    }
    
    /**
     * These wrappers let a subclass highlight its own tab when it opens without reopening that
     * tab's screen.
     */
    protected void setLocalFocus(){
    	getFocus(LOCAL);
    }
    
    protected void setHomeFocus(){    	
    	getFocus(HOME);
    }
    protected void setDownFocus(){
    	getFocus(DOWN);
    }
    protected void setBookFocus(){
    	getFocus(BOOK);
    }
    protected void setReadFocus(){
    	getFocus(READ);
    }
    
    // Moves focus to a tab button without letting its focus listener fire
    private void getFocus(int name){
    	// Focus listeners run during requestFocus, so with the flag false the tab's listener sees
    	// the change but does nothing.
    	if(sendRequest){
    		sendRequest = false;
    	}
    	switch(name){
    		case LOCAL:
    			btnLocal.requestFocus();
			    break;
    		case HOME:
    			// The home selector moves focus to btnLast, the button whose focus listener opens
    			// the main screen, since btnHome itself has only a click listener.
    			btnLast.requestFocus();
        		break;
    		case DOWN:
    			btnDownload.requestFocus();
        		break;
    		case BOOK:
    			btnBook.requestFocus();
        		break;
    		case READ:
    			btnRead.requestFocus();
        		break;
    		default:
    			break;
    	}
    	
    	// The flag is restored unconditionally, even for an unknown selector, so later focus
    	// changes made by the user open screens again.
    	sendRequest = true;
    }
}
