/*
 * Shows the jobs of one company, which arrives as JSON under "company" in the "value" Bundle
 * extra. onCreate sets the layout and finds CircleJobsFragment at android.R.id.list before
 * handleIntent runs. handleIntent decodes the company, fills the action bar title, a job-count
 * custom view, the insider count and up to three insider avatars, and hands the same Bundle to the
 * fragment through initLoaderParms. Tapping the insiders area opens FriendsListActivity with the
 * full insider list; the home action returns to HomeActivity.
 */
package com.zenrivex.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zenrivex.android.R;
import com.zenrivex.android.model.Company;
import com.zenrivex.android.util.ImageFetcher;
import com.zenrivex.android.util.NotificationsUtil;
import com.zenrivex.android.util.Tools;
import com.zenrivex.android.util.UIUtils;

public class CircleJobsActivity extends BaseSlideFragmentActivity {
    
    private static final String TAG = "com.zenrivex.android.searchresult";
    
    private Company mCurrentCompany;
    
    private ImageFetcher mImageFetcher;
    
    private Gson mGson = new Gson();
    
    private CircleJobsFragment mFragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setSupportProgressBarIndeterminateVisibility(false);
        
        setContentView(R.layout.activity_circlejobs);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mImageFetcher = UIUtils.getImageFetcher(this);
        mImageFetcher.setImageFadeIn(false);
        
        // The lookup must follow setContentView, because the fragment comes from the layout;
        // handleIntent uses it.
        mFragment = (CircleJobsFragment)getSupportFragmentManager().findFragmentById(android.R.id.list);
        
        handleIntent(getIntent());
    }
    
    @Override
    public void onStop() {
        Tools.debugLog(TAG, "onStop");
        super.onStop();
        
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
    }
    
    private void handleIntent(Intent intent) {
        // The intent is expected to carry a "value" Bundle; getBundleExtra returns null when the
        // extra is absent.
        Bundle bundle = intent.getBundleExtra("value");
        
        if ( bundle.getString("company") != null ) {
            mCurrentCompany = mGson.fromJson(bundle.getString("company"), Company.class);
            
            initCompanyInfo();
            
            // The fragment receives the whole Bundle, including the company JSON.
            mFragment.initLoaderParms(bundle);
        } else {
            // Without a company, a generic failure toast is shown and the screen stays open with
            // nothing filled in.
            NotificationsUtil.ToastReasonForFailure(this, new Exception());
        }
    }
    
    private void initCompanyInfo() {
        getSupportActionBar().setTitle(mCurrentCompany.getName());
        
        View jobnumview = LayoutInflater.from(this).inflate(R.layout.actionbar_jobnum, null);
        TextView jobCountTextView = (TextView)jobnumview.findViewById(R.id.actionbar_jobnumber);
        // Shows the company's count in a custom action bar view; setDisplayShowCustomEnabled is
        // needed for that view to appear.
        jobCountTextView.setText(String.valueOf(mCurrentCompany.getCount()));
        
        getSupportActionBar().setCustomView(jobnumview);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
        TextView numTextView = (TextView)findViewById(R.id.circlejob_activity_friendnum);
        // Shows the total number of insiders, even though at most three avatars are displayed.
        numTextView.setText(String.valueOf(mCurrentCompany.getInsiders().size()));
        
        ImageView insiderView1 = (ImageView)findViewById(R.id.circlejob_activity_insider_avatar1);
        ImageView insiderView2 = (ImageView)findViewById(R.id.circlejob_activity_insider_avatar2);
        ImageView insiderView3 = (ImageView)findViewById(R.id.circlejob_activity_insider_avatar3);
        
        // Shows one avatar per insider, up to three. For example, 5 insiders fall into default, so
        // all three views show insiders 0 to 2 while the count text reads 5.
        switch ( mCurrentCompany.getInsiders().size() ) {
            case 0:
                insiderView1.setVisibility(View.GONE);
                insiderView2.setVisibility(View.GONE);
                insiderView3.setVisibility(View.GONE);
                break;
            case 1:
                insiderView1.setVisibility(View.VISIBLE);
                insiderView2.setVisibility(View.GONE);
                insiderView3.setVisibility(View.GONE);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), insiderView1, R.drawable.conn_no_photo);
                break;
            case 2:
                insiderView1.setVisibility(View.VISIBLE);
                insiderView2.setVisibility(View.VISIBLE);
                insiderView3.setVisibility(View.GONE);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), insiderView1, R.drawable.conn_no_photo);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(1).getFace(), insiderView2, R.drawable.conn_no_photo);
                break;
            default:
                insiderView1.setVisibility(View.VISIBLE);
                insiderView2.setVisibility(View.VISIBLE);
                insiderView3.setVisibility(View.VISIBLE);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(0).getFace(), insiderView1, R.drawable.conn_no_photo);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(1).getFace(), insiderView2, R.drawable.conn_no_photo);
                mImageFetcher.loadThumbnailImage(mCurrentCompany.getInsiders().get(2).getFace(), insiderView3, R.drawable.conn_no_photo);
                break;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, HomeActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is brought
                // forward with the activities above it finished, instead of a new instance being
                // created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void onInsidersClick(View v) {
        Intent intent = new Intent(this, FriendsListActivity.class);
        Bundle bundle = new Bundle();
        
        // The full insider list is sent, not only the three shown here.
        bundle.putString("users", mGson.toJson(mCurrentCompany.getInsiders()));
        
        intent.putExtra("value", bundle);
        
        startActivity(intent);
    }
}
