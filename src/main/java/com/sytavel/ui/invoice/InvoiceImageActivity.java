/*
 * Shows the invoice photo at full size for the invoice selected in DataContext. It uses the same
 * precedence as the details screen: Maintenance first, then LastEntretien. onCreate stores the
 * chosen record, init decodes the Base64 photo into the image view, and initToolbar builds the
 * title from the stored record. This screen never clears the selection, so the details screen
 * underneath still finds its invoice on return.
 */
package com.sytavel.ui.invoice;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.LastEntretien;
import com.sytavel.models.Maintenance;
import com.sytavel.webservice.DataContext;
import com.bumptech.glide.Glide;

import java.lang.reflect.Field;

public class InvoiceImageActivity extends AppCompatActivity{

    /**
     * Context for Glide and drawable lookups; it is assigned before init and initToolbar run.
     */
    Activity mActivity;

    private ImageView ivInvoiceImage;

    private Maintenance current_maintenance;
    private LastEntretien lastEntretien;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_image);
        try{
            mActivity = this;

            // Stores the selected record in a field, which initToolbar needs for the title. init
            // reads the selection again on its own.
            if(DataContext.getSelectedMaintananceForInvoice() != null)
                current_maintenance = DataContext.getSelectedMaintananceForInvoice();
            else if(DataContext.getSelectedMaintananceForInvoiceLastEntretien() != null)
                lastEntretien = DataContext.getSelectedMaintananceForInvoiceLastEntretien();

            // init has no try of its own, so an exception there, such as invalid Base64, lands in
            // the catch below and initToolbar is skipped.
            init();
            initToolbar();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Loads the photo of the selected record into the image view. When the record has no usable
     * photo string, nothing is loaded and the view keeps its layout content.
     */
    private void init(){

        ivInvoiceImage = (ImageView) findViewById(R.id.ivInvoiceImage);

        if(DataContext.getSelectedMaintananceForInvoice() != null){
            current_maintenance = DataContext.getSelectedMaintananceForInvoice();
            // For a Maintenance, any non-empty photo string is accepted. For a LastEntretien (see
            // below), it must have more than 4 characters, the same limit the details screen uses
            // for its thumbnail.
            if(current_maintenance.photoFacture != null && current_maintenance.photoFacture.length() > 0){

                String encodedImage = current_maintenance.photoFacture;
                if(encodedImage != null && encodedImage.length() > 0) {
                    // Unlike the thumbnail on the details screen, no size override is given, so
                    // Glide sizes the decoded bitmap to the image view.
                    Glide.with(mActivity)
                            .load(Base64.decode(encodedImage, android.util.Base64.DEFAULT))
                            .asBitmap()
                            .into(ivInvoiceImage);
                }else{
                    Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.image);
                    ivInvoiceImage.setImageDrawable(drawable);
                }
            }

        }else if(DataContext.getSelectedMaintananceForInvoiceLastEntretien() != null){
            lastEntretien = DataContext.getSelectedMaintananceForInvoiceLastEntretien();
            if(lastEntretien.getPhotoFacture() != null && lastEntretien.getPhotoFacture().length() > 4){
                String encodedImage = lastEntretien.getPhotoFacture();
                if(encodedImage != null && encodedImage.length() > 0) {
                    Glide.with(mActivity)
                            .load(Base64.decode(encodedImage, android.util.Base64.DEFAULT))
                            .asBitmap()
                            .into(ivInvoiceImage);
                }else{
                    Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.image);
                    ivInvoiceImage.setImageDrawable(drawable);
                }
            }
        }

    }

    /**
     * Sets up the same toolbar as the details screen: a cross icon that goes back and a title with
     * the invoice number of the stored record.
     */
    private void initToolbar(){
        try{
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(mActivity, R.drawable.ic_cross));

            // When onCreate stored neither record, the title is left unchanged.
            if(current_maintenance != null)
                getSupportActionBar().setTitle(getString(R.string.label_bill_name) + " " + current_maintenance.invoice);
            else if(lastEntretien != null)
                getSupportActionBar().setTitle(getString(R.string.label_bill_name) + " " + lastEntretien.getNumFact());

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    onBackPressed();
                }
            });

            try {
                // Uses reflection to style the Toolbar's private title view with the Roboto Medium
                // asset and the font_medium pixel size. If the field is missing or inaccessible,
                // the exception is ignored and the default style remains.
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView tiltleTv = (TextView) f.get(toolbar);
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
                tiltleTv.setTypeface(myTypeface);
                tiltleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.font_medium));
            } catch (NoSuchFieldException e) {

            } catch (IllegalAccessException e) {

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
