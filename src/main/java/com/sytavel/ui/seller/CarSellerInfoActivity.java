/*
 * Runs a four-page wizard in which the seller describes a car, then sends the collected details to
 * the server. Each page is a fragment held by SellCarInfoAdapter. The Next button asks the current
 * page's fragment to validate before moving on, and its label changes on the last page. The
 * answers are read from the shared seller information in DataContext, turned into JSON by
 * postData, and uploaded by the postSellerData task, which closes the screen on success. Backing
 * out clears that shared seller information.
 */
package com.sytavel.ui.seller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sytavel.R;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment1;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment2;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment3;
import com.sytavel.ui.seller.fragments.SellerCarInfoFragment4;
import com.sytavel.utils.InternetConnection;
import com.sytavel.utils.Logger;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarSellerInfoActivity extends BaseActivity {

    private ViewPager vpSellerCarInfoPager;
    private CircleIndicator ciSellerCarInfoIndicator;
    /**
     * Assigned in setDataUi, after initiateUi has attached the click listeners that use it; those
     * listeners read it only when the user clicks.
     */
    private SellCarInfoAdapter mSellCarInfoAdapter;
    private TextView tvSellerCarInfoPrevious,tvSellerCarInfoNext;
    Activity mActivity;
    /**
     * Loading dialog shown while the upload runs; it is dismissed in onPostExecute.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_seller_info);
        mActivity=this;
        initToolbar();
        initiateUi();
        setDataUi();
    }

    private void initToolbar(){
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // No up arrow is shown; closing is offered through the options menu instead.
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(R.string.title_activity_car_seller);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Styles the Toolbar's private title view by reflection. A missing or inaccessible
            // field leaves the default style.
            try {
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView   = (TextView) titleField.get(toolbar);
                barTitleView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf"));
                barTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.font_medium));
            }catch (NoSuchFieldException | IllegalAccessException ignored){}
        }catch (Exception e){e.printStackTrace();}
    }

    private void initiateUi()
    {
        try{

            vpSellerCarInfoPager = findViewById(R.id.vpSellerCarInfoPager);
            ciSellerCarInfoIndicator = findViewById(R.id.ciSellerCarInfoIndicator);
            tvSellerCarInfoPrevious=findViewById(R.id.tvSellerCarInfoPrevious);
            tvSellerCarInfoNext=findViewById(R.id.tvSellerCarInfoNext);


            tvSellerCarInfoPrevious.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the first page this asks for item -1, which ViewPager clamps to 0. Going
                    // back needs no validation.
                    vpSellerCarInfoPager.setCurrentItem(vpSellerCarInfoPager.getCurrentItem() - 1, true);
                    doUpdateText();
                }
            });


            tvSellerCarInfoNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The current page must pass its own checks before anything happens; a page
                    // that fails stays shown.
                    if(isValidData()) {
                        // On the last page the pager is not advanced.
                        if (vpSellerCarInfoPager.getCurrentItem() < mSellCarInfoAdapter.getCount() - 1)
                            vpSellerCarInfoPager.setCurrentItem(vpSellerCarInfoPager.getCurrentItem() + 1, true);

                        // The label is checked before doUpdateText runs, so it still shows the
                        // text from before this click. Example: on page 2, Next moves to page 3
                        // while the label is still next_step. Only a further click on page 3,
                        // after doUpdateText has set end_step, can start the upload, and only when
                        // that label reads TERMINER.
                        if(tvSellerCarInfoNext.getText().toString().equals("TERMINER"))
                        {
                            new postSellerData().execute();
                        }

                        doUpdateText();
                    }
                }
            });
        }
        catch (Exception ex){ex.printStackTrace();}
    }
    /**
     * Sets the Next button label from the current page: end_step on the last page (index
     * getCount()-1, which is 3 with four pages), and next_step otherwise.
     */
    void doUpdateText(){
        try {
            if (vpSellerCarInfoPager.getCurrentItem() == mSellCarInfoAdapter.getCount() - 1) {
                tvSellerCarInfoNext.setText(R.string.end_step);

            } else tvSellerCarInfoNext.setText(R.string.next_step);
        }
        catch (Exception e){e.printStackTrace();}
    }
    public void setDataUi()
    {
        try {
            // The order of these four fragments fixes the page indices that isValidData casts
            // against.
            mSellCarInfoAdapter = new SellCarInfoAdapter(getSupportFragmentManager());
            mSellCarInfoAdapter.addFragment(SellerCarInfoFragment1.newInstance());
            mSellCarInfoAdapter.addFragment(SellerCarInfoFragment2.newInstance());
            mSellCarInfoAdapter.addFragment(SellerCarInfoFragment3.newInstance());
            mSellCarInfoAdapter.addFragment(SellerCarInfoFragment4.newInstance());

            vpSellerCarInfoPager.setAdapter(mSellCarInfoAdapter);
            // The indicator is bound after the adapter is set, so it sees all four pages.
            ciSellerCarInfoIndicator.setViewPager(vpSellerCarInfoPager);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the close menu item is acted on. Unlike onBackPressed, it finishes without clearing
        // DataContext's seller information. Every item is reported as handled.
        if (item.getItemId() == R.id.action_close) {
            mActivity.finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_car_seller_info, menu);
        return true;
    }


    /**
     * Returns the validation result of the fragment on the current page, cast by index to that
     * page's class. Any index outside 0..3 yields false.
     */
    private boolean isValidData(){

        boolean isValid=false;
        int currentPage=vpSellerCarInfoPager.getCurrentItem();
        Fragment fragment=mSellCarInfoAdapter.getFragment(currentPage);
        switch (currentPage)
        {

            case 0:
                isValid=((SellerCarInfoFragment1)fragment).checkValidation();

                break;
            case 1:
                isValid=((SellerCarInfoFragment2)fragment).checkValidation();
                break;
            case 2:
                isValid=((SellerCarInfoFragment3)fragment).checkValidation();
                break;
            case 3:
                isValid=((SellerCarInfoFragment4)fragment).checkValidation();
                break;
        }

        return isValid;
    }
    /**
     * Uploads the seller data off the main thread while an indeterminate loading dialog is shown.
     */
    private class postSellerData extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(mActivity, "", getString(R.string.global_loading), true);
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(String... params) {
            // Without a connection the request is skipped and false is returned; otherwise
            // DataContext.putSellerInfo gives the result.
            return (InternetConnection.checkInternet(CarSellerInfoActivity.this)) ? DataContext.putSellerInfo(postData()) : (false);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(progress!=null) {
                progress.dismiss();
            }
            // On false, nothing happens except dismissing the dialog, so the user stays on the
            // last page and can press again.
            if (result) {
                Utils.showAlertMessage(mActivity,getString(R.string.label_seller_info_added));
                Toast.makeText(mActivity,R.string.label_email_sent,Toast.LENGTH_SHORT).show();
                finish();
            }


        }
    }
    /**
     * Builds the request body from DataContext's seller information and returns null if any put
     * throws JSONException. The first-owner flag is always sent as true, whatever the stored data
     * holds.
     */
    private String postData()
    {
        JSONObject jsonParams = null;
        String postedData = null;
        try {
            jsonParams=new JSONObject();

            jsonParams.put("vehicule_id",DataContext.getSellerInformation().getVehicule_id());
            jsonParams.put("immatriculation",DataContext.getSellerInformation().getImmatriculation());
            jsonParams.put("certif_immatriculation_delivrance",DataContext.getSellerInformation().getCertif_immatriculation_delivrance());
            jsonParams.put("date_prem_immatriculation",DataContext.getSellerInformation().getDate_prem_immatriculation());
            jsonParams.put("marque_libelle", DataContext.getSellerInformation().getMarque_libelle());
            jsonParams.put("modele_libelle", DataContext.getSellerInformation().getModele_libelle());
            jsonParams.put("kilometrage",DataContext.getSellerInformation().getKilometrage());
            jsonParams.put("is_automatique",DataContext.getSellerInformation().is_automatique());
            jsonParams.put("is_prem_proprietaire",true);
            jsonParams.put("version_libelle",DataContext.getSellerInformation().getVersion_libelle());
            jsonParams.put("energie_libelle",DataContext.getSellerInformation().getEnergie_libelle());
            jsonParams.put("peinture_couleur",DataContext.getSellerInformation().getPeinture_couleur());
            jsonParams.put("peinture_finition",DataContext.getSellerInformation().getPeinture_finition());
            jsonParams.put("siege_matiere",DataContext.getSellerInformation().getSiege_matiere());
            jsonParams.put("siege_couleur",DataContext.getSellerInformation().getSiege_couleur());
            jsonParams.put("prix",DataContext.getSellerInformation().getPrix());
            jsonParams.put("email",DataContext.getSellerInformation().getEmail());

            JSONArray photos;

            // The images key is added only when at least one image exists. Each photo is sent as a
            // JPEG data URI: data:image/jpeg;base64, followed by the stored photo text.
            if(DataContext.getSellerInformation().getImages()!=null && DataContext.getSellerInformation().getImages().size()>0){
                photos=new JSONArray();
                for(int i=0;i<DataContext.getSellerInformation().getImages().size();i++)
                {
                    photos.put("data:image/jpeg;base64,"+DataContext.getSellerInformation().getImages().get(i).getPhoto());
                }
                jsonParams.put("images",photos);
            }

            if(jsonParams.length()>0){
                postedData = jsonParams.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.d("Posted Data!!__",postedData);

        return postedData;
    }

    /**
     * Keeps the fragment instances created in setDataUi; getItem returns those same objects, and
     * instantiateItem puts back the ones the pager restores after a recreation, so isValidData
     * calls into the fragments shown.
     */
    private static class SellCarInfoAdapter extends FragmentStatePagerAdapter {

        /**
         * Pages in display order; instantiateItem replaces entries with the instances the pager
         * restores.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private ArrayList<String> mFragmentTitles = new ArrayList<>();
        public SellCarInfoAdapter(FragmentManager fm) {
            super(fm);
        }
        public Fragment getFragment(int position){
            return mFragments.get(position);
        }
        public void addFragment(Fragment fragment) {
            mFragments.add(fragment);
        }
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            boolean newPage = (object instanceof Fragment);
            if (newPage)
                view.setTag(3);
            if (newPage)
                view.setTag(2);
            if (newPage)
                view.setTag(1);
            if (newPage)
                view.setTag(0);

            return super.isViewFromObject(view, object);
        }
    }
    @Override
    public void onBackPressed() {
        finish();
        DataContext.setSellerInformation(null);
    }

}
