/*
 * Ad container view that gets campaign JSON either by fetching it (configureAndStartCampaign) or
 * from the caller (initAdData), and stores it in the per-id FCAdData shared with FCAdUpdate.
 * startCampaign runs FCAdUpdate on the serial executor to fetch or refresh the ad files; its
 * OnUpdateEnd marks the view ready, shows the downloaded background and notifies the
 * FCAdViewListener. The host learns about clicks, the close button, readiness and JSON acceptance
 * through that listener. Every constructor writes the static appPackage, which FCAdUpdate reads to
 * build its cache directory, so data and appPackage must be set before a campaign starts.
 */
package com.melvarex.fcad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;

public class FCAdView extends ViewGroup implements FCAdUpdate.OnUpdateListener,FCAdGetterListener {
	
	private FCAdData data=null;
	/**
	 * Static, so all instances share it; the most recently constructed view decides the storage
	 * path FCAdUpdate uses.
	 */
	public static String appPackage="";
	public static int CLOSE_RES_ID = -1;

	private WebView webview = null;
	private ImageView background_ImageView= null;
	private ImageView closeButton= null;

    /**
     * Only OnUpdateEnd sets this to true; nothing in this class resets it.
     */
    private boolean isReadyToDisplay;
    private boolean isCloseButtonPushed;

	private FCAdViewListener mAdViewListener;
	
	private Context context;

    private String adId;
	
	public FCAdView (Context context) {
		super(context);
		appPackage=context.getApplicationContext().getPackageName();
		this.context = context;
        isReadyToDisplay=false;
        isCloseButtonPushed=false;
	}
	
	public FCAdView (Context context, AttributeSet attrs) {
		super(context, attrs);
		appPackage=context.getApplicationContext().getPackageName();	
		this.context = context;
        isReadyToDisplay=false;
        isCloseButtonPushed=false;
	}
	
	public FCAdView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		appPackage=context.getApplicationContext().getPackageName();
		this.context = context;
        isReadyToDisplay=false;
        isCloseButtonPushed=false;

	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
		// Looked up by name after inflation; either stays null if the layout lacks that id.
		background_ImageView =(ImageView) findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "image_background"));
		closeButton=(ImageView)findViewById(ResourcesManager.getResourseIdByName(getContext().getPackageName(), "id", "close_button"));
    }

	/**
	 * Passes this view to the getter as its FCAdGetterListener, so accepted JSON flows on through
	 * onJSONReceived into startCampaign. The serial executor runs AsyncTasks one at a time in
	 * submission order.
	 */
	public void configureAndStartCampaign(String idAD, String fcad_url){
            adId = idAD;
			data = FCAdData.getInstance(idAD);
			FCAdGetter fcad_getter = new FCAdGetter(idAD,fcad_url,this);
			fcad_getter.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

    /**
     * Unlike configureAndStartCampaign, this only stores the JSON; the caller must still call
     * startCampaign. It also installs the listener, which configureAndStartCampaign leaves to a
     * separate setFCAdViewListener call.
     */
    public void initAdData(String idAd, String json,FCAdViewListener listener){
		adId = idAd;
        setFCAdViewListener(listener);
		data = FCAdData.getInstance(idAd);
		data.setJSON(json);
	}
	
	public void displayCloseButton(){
		if (closeButton != null){
			closeButton.setVisibility(View.VISIBLE);                                    
			closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
					// The view does not hide itself here; it only records the press and leaves
					// closing to the listener.
					isCloseButtonPushed=true;
					if (mAdViewListener != null)
						mAdViewListener.onFCAdEnd();
				}    
            });
		}
		else
		{
			Log.e("FCAD Error","Impossible to display close button => closeButton == null");
		}
	}

	public void setFCAdViewListener(FCAdViewListener adViewListener)  {
        mAdViewListener = adViewListener;
		// Replaces any earlier click listener. A click reports the current entry's clickURL, which
		// FCAdUpdate leaves at the last enabled entry it walked, so data must be set before the
		// first click.
		setOnClickListener(new OnClickListener() {
            
			@Override
			public void onClick(View view) {
				 if (view==FCAdView.this && data.getCurrentEntrie()!= null &&  mAdViewListener != null){
					mAdViewListener.onFCAdClick( data.getCurrentEntrie().clickURL);
				}
			}
		});	
    }

	public void startCampaign(FCAdUpdate.OnUpdateListener onUpdateListener){
		
		// With no entries, no update task starts, so OnUpdateEnd and onFCAdReadyToDisplay never
		// fire; the host gets onFCAdEnd instead.
		if(data.getNumberOfEntries()==0){
            if (mAdViewListener != null){
					mAdViewListener.onFCAdEnd();
			}
		}
		else{
			FCAdUpdate fcadupdate=new FCAdUpdate(adId);
			fcadupdate.setOnUpdateListener(onUpdateListener);
			
			fcadupdate.executeOnExecutor(FCAdUpdate.SERIAL_EXECUTOR);
		}					
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r-l;
		int h = b-t;
		int closeButtonWidth = 0;
		// The close button is a square one twelfth of the shorter side, inset 20 px from the
		// top-right corner: at 1080x1920 it is 90 px wide and spans 970..1060 horizontally and
		// 20..110 vertically.
		if (w > h)
			closeButtonWidth = h/12;
		else
			closeButtonWidth = w/12;

        if (background_ImageView != null) {
            background_ImageView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            background_ImageView.layout(0, 0, w, h);
        }
        if (webview != null) {
            webview.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));
            webview.layout(0, 0, w, h);
        }
        if (closeButton != null) {
            closeButton.measure(MeasureSpec.makeMeasureSpec(closeButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(closeButtonWidth, MeasureSpec.EXACTLY));
            closeButton.layout(getWidth() - closeButtonWidth - 20, 20, getWidth() - 20, closeButtonWidth + 20);
        }
	}

	@Override
	public void OnUpdateEnd() {
        // Called from FCAdUpdate's onPostExecute, so it runs on the UI thread and may touch views.
        isReadyToDisplay=true;
        setImageBackground(data.getImageBackground());
        if ( mAdViewListener != null)
            mAdViewListener.onFCAdReadyToDisplay();
	}

	public int getBitmaptSizeMax(){
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics ();
	    display.getMetrics(outMetrics);
	    // The cap scales with screen density: density 3.0 gives 3072 px.
	    return (int) (1024*outMetrics.density );
	}

	public void setImageBackground (File imageFile){
	    if (imageFile != null){
		    BitmapFactory.Options options=new BitmapFactory.Options();
			// With default options the whole bitmap is decoded, and outWidth/outHeight are filled
			// in as a side effect.
			Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

			int largeurImage = options.outWidth;
			int hauteurImage = options.outHeight;

			int sizemax=getBitmaptSizeMax();
			
			boolean isPortrait;
			
			// Images over the cap are scaled so their longer side equals the cap, keeping the
			// aspect ratio. For 4000x3000 with a cap of 2048 the image counts as landscape, and
			// its height becomes 3000*2048/4000 = 1536. Multiplying before dividing keeps integer
			// precision.
			if( (largeurImage>sizemax) || (hauteurImage>sizemax) ) {
			    
			    // A square image counts as portrait; both branches would give cap x cap anyway.
			    if (largeurImage > hauteurImage)
			         isPortrait  = false;
			    else 
			        isPortrait = true;
			    
			    if(isPortrait) {
					int novaLargura = largeurImage*sizemax/hauteurImage ;
					myBitmap = Bitmap.createScaledBitmap(myBitmap, novaLargura, sizemax, true);
				}
			    else {
					int novaAltura = hauteurImage*sizemax/largeurImage;
					myBitmap = Bitmap.createScaledBitmap(myBitmap, sizemax,novaAltura, true);
				}
			}
			background_ImageView.setImageBitmap(myBitmap);
			background_ImageView.setVisibility(View.VISIBLE);      
	    }
		
	}
	
	@Override
	public void onError() {
	}
    public boolean isReadyToDisplay(){
        return isReadyToDisplay;
    }

    public boolean isCloseButtonPushed(){
        return isCloseButtonPushed;
    }

	@Override
	public void onJSONReceived(String mAdJSON) {

        boolean ret=false;

		// Null, empty or the literal not-found text counts as rejected: the campaign is not
		// started, and the listener gets false.
		if(mAdJSON!=null && !mAdJSON.isEmpty() && !mAdJSON.equals("404 Document Not Found")) {
            ret=true;
            data.setJSON(mAdJSON);
            // This view is the update listener, so the ready callback comes back into OnUpdateEnd.
            startCampaign(this);
        }

        if(mAdViewListener != null)
            mAdViewListener.onFCADJSONReceived(ret);
	}
}
