/*
 * Shows the details of one selected invoice: vehicle name and licence, invoice date, invoice
 * number, odometer reading, service items, total price, certification state and a thumbnail of the
 * invoice photo. The data comes from static selections in DataContext rather than from the Intent.
 * A selected Maintenance is used first, and a LastEntretien only when no Maintenance is selected.
 * onCreate runs init before initToolbar because the toolbar title reads the record that init
 * stored. Tapping the thumbnail opens InvoiceImageActivity, which reads the same selection, so the
 * selection is cleared only once this screen is finishing.
 */
package com.sytavel.ui.invoice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.LastEntretien;
import com.sytavel.models.Maintenance;
import com.sytavel.ui.BaseActivity;
import com.sytavel.webservice.DataContext;
import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InvoiceDetailsActivity extends BaseActivity{

    /**
     * Context for Glide and drawable lookups; it is assigned in onCreate before init and
     * initToolbar, and both use it.
     */
    Activity mActivity;

    private TextView invoice_details_model_name_value;
    private TextView invoice_details_ren_no_value;
    private TextView invoice_details_certificate_date;
    private TextView invoice_details_invoice_service_items;
    private TextView invoice_details_invoice_num_value;
    private TextView invoice_details_invoice_service_total_value;
    private TextView invoice_details_invoice_num_label;
    private TextView invoice_details_certificate_info;

    TextView textViewTitle;

    private ImageView invoice_details_certificate_img;

    private RelativeLayout rlInvoicePreviewLyt;

    private LinearLayout invoice_details_certificate_lyt, lytInvoiceImage;

    private TextView tvInvoiceImageRetour;
    private ImageView ivInvoiceImage;

    /**
     * At most one of these two is set by init, and initToolbar builds the title from whichever is
     * non-null.
     */
    private Maintenance current_maintenance;
    private LastEntretien lastEntretien;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_details);
        // Any exception thrown while setting up is printed and swallowed, so the screen still
        // opens with whatever views were filled before the failure.
        try{
            mActivity = this;

            init();
            initToolbar();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void init(){
        try {
            // German currency format, so 1234.5 is shown as 1.234,50 followed by the euro sign.
            NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.GERMANY); //Currency formatting
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            
            // Non-lenient parsing rejects out-of-range fields, such as month 13, with a
            // ParseException instead of rolling them over. That exception ends init, and every
            // view after the date is left unfilled.
            df.setLenient(false);
            DateFormat df2 = new SimpleDateFormat("dd.MM.yy");
            
            df2.setLenient(false);

            invoice_details_certificate_img = (ImageView) findViewById(R.id.invoice_details_certificate_img);

            invoice_details_model_name_value = (TextView) findViewById(R.id.invoice_details_model_name_value);
            invoice_details_ren_no_value = (TextView) findViewById(R.id.invoice_details_ren_no_value);

            invoice_details_certificate_date = (TextView) findViewById(R.id.invoice_details_certificate_date);
            invoice_details_invoice_num_value = (TextView) findViewById(R.id.invoice_details_invoice_num_value);
            invoice_details_invoice_num_label = (TextView) findViewById(R.id.invoice_details_invoice_num_label);
            invoice_details_invoice_service_items = (TextView) findViewById(R.id.invoice_details_invoice_service_items);
            invoice_details_invoice_service_total_value = (TextView) findViewById(R.id.invoice_details_invoice_service_total_value);
            invoice_details_certificate_info = (TextView) findViewById(R.id.invoice_details_certificate_info);

            tvInvoiceImageRetour = (TextView)  findViewById(R.id.tvInvoiceImageRetour);
            ivInvoiceImage = (ImageView) findViewById(R.id.ivInvoiceImage);
            lytInvoiceImage = (LinearLayout) findViewById(R.id.lytInvoiceImage);
            rlInvoicePreviewLyt = (RelativeLayout) findViewById(R.id.rlInvoicePreviewLyt);

            invoice_details_certificate_lyt = (LinearLayout) findViewById(R.id.invoice_details_certificate_lyt);

            // The Maintenance selection takes precedence; the LastEntretien branch below runs only
            // when no Maintenance is selected.
            if(DataContext.getSelectedMaintananceForInvoice() != null){
                current_maintenance = DataContext.getSelectedMaintananceForInvoice();

                invoice_details_model_name_value.setText(DataContext.getCurrentVehicle().desc);
                // A null or empty licence is shown as "-".
                invoice_details_ren_no_value.setText(DataContext.getCurrentVehicle().licence != null && !DataContext.getCurrentVehicle().licence.equals("") ? DataContext.getCurrentVehicle().licence : "-");

                // The stored year-month-day text is rewritten as day.month.two-digit-year. When
                // the date is null or empty, the view keeps its layout text.
                if (current_maintenance.date != null && current_maintenance.date.length() > 0) {
                    Date d = df.parse(current_maintenance.date);
                    invoice_details_certificate_date.setText(df2.format(d));
                }

                invoice_details_invoice_num_label.setText(getString(R.string.label_bill_name) + " " + current_maintenance.invoice);
                // Combines the label, the odometer value and the kilometre unit into one line, for
                // example "<label> 45000 <km>".
                invoice_details_invoice_num_value.setText(getString(R.string.label_check_alert) + " " + String.valueOf(current_maintenance.odometer) + " " + getString(R.string.kilo_meter));
                invoice_details_invoice_service_items.setText(current_maintenance.caption != null && current_maintenance.caption.length() > 0 ? current_maintenance.caption : "-");
                // The price is formatted directly with the German currency format from above.
                invoice_details_invoice_service_total_value.setText(nf.format(current_maintenance.price));

                // Uncertified: the icon is removed and the info text is hidden with INVISIBLE, so
                // it still takes up its space. Certified: the whole certificate container is shown
                // if it was gone.
                if(!current_maintenance.isCertified){
                    invoice_details_certificate_info.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    if(invoice_details_certificate_info.getVisibility() == View.VISIBLE)
                        invoice_details_certificate_info.setVisibility(View.INVISIBLE);
                }else{
                    if(invoice_details_certificate_lyt.getVisibility() == View.GONE)
                        invoice_details_certificate_lyt.setVisibility(View.VISIBLE);
                }

                // The preview is shown only when the photo string has more than 4 characters. The
                // string is Base64-decoded to bytes and handed to Glide, which scales it to
                // 140x160. Invalid Base64 makes Base64.decode throw IllegalArgumentException,
                // which ends init before the click listener below is set.
                if(current_maintenance.photoFacture != null && current_maintenance.photoFacture.length() > 4){
                    rlInvoicePreviewLyt.setVisibility(View.VISIBLE);
                    String encodedImage = current_maintenance.photoFacture;
                    if(encodedImage != null && encodedImage.length() > 0) {
                        Glide.with(mActivity)
                                .load(Base64.decode(encodedImage, android.util.Base64.DEFAULT))
                                .asBitmap()
                                .override(140, 160)
                                .into(invoice_details_certificate_img);
                    }
                }else{
                    if(rlInvoicePreviewLyt.getVisibility() == View.VISIBLE)
                        rlInvoicePreviewLyt.setVisibility(View.GONE);
                }
                
                
                // Opens the full-size image screen without extras; that screen finds the invoice
                // through the same DataContext selection.
                rlInvoicePreviewLyt.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        if(current_maintenance.photoFacture != null && current_maintenance.photoFacture.length() > 0){
                            try{
                                Intent intent = new Intent(InvoiceDetailsActivity.this, InvoiceImageActivity.class);
                                startActivity(intent); 
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
                
                
            }else if(DataContext.getSelectedMaintananceForInvoiceLastEntretien() != null){
                // Mirrors the Maintenance branch, but reads the values through getters, and the
                // amount arrives as a string.
                lastEntretien = DataContext.getSelectedMaintananceForInvoiceLastEntretien();

                invoice_details_model_name_value.setText(DataContext.getCurrentVehicle().desc);
                invoice_details_ren_no_value.setText(DataContext.getCurrentVehicle().licence != null && !DataContext.getCurrentVehicle().licence.equals("") ? DataContext.getCurrentVehicle().licence : "-");

                if (lastEntretien.getDate() != null && lastEntretien.getDate().length() > 0) {
                    Date d = df.parse(lastEntretien.getDate());
                    invoice_details_certificate_date.setText(df2.format(d));
                }

                invoice_details_invoice_num_label.setText(getString(R.string.label_bill_name) + " " + lastEntretien.getNumFact());
                invoice_details_invoice_num_value.setText(getString(R.string.label_check_alert) + " " + lastEntretien.getKilometrage() + " " + getString(R.string.kilo_meter));
                invoice_details_invoice_service_items.setText(lastEntretien.getVehiculeLib());
                // The amount string is parsed with Double.parseDouble, so "12.5" is shown as 12,50
                // € and an empty or null amount as "- ". A comma-decimal string such as "12,5"
                // throws NumberFormatException, which ends init and skips the certification and
                // photo setup.
                invoice_details_invoice_service_total_value.setText(lastEntretien.getMontant() != null && lastEntretien.getMontant().length() > 0 ? nf.format(Double.parseDouble(lastEntretien.getMontant())) : "- ");



                if(!lastEntretien.isCertified()){
                    invoice_details_certificate_info.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    if(invoice_details_certificate_info.getVisibility() == View.VISIBLE)
                        invoice_details_certificate_info.setVisibility(View.INVISIBLE);
                }else{
                    // Unlike the Maintenance branch, this branch makes the info text itself
                    // visible rather than the certificate container.
                    if(invoice_details_certificate_info.getVisibility() == View.INVISIBLE || invoice_details_certificate_info.getVisibility() == View.GONE){
                        invoice_details_certificate_info.setVisibility(View.VISIBLE);
                    }
                }

                if(lastEntretien.getPhotoFacture() != null && lastEntretien.getPhotoFacture().length() > 4){
                    rlInvoicePreviewLyt.setVisibility(View.VISIBLE);
                    String encodedImage = lastEntretien.getPhotoFacture();
                    if(encodedImage != null && encodedImage.length() > 0) {
                        Glide.with(mActivity)
                                .load(Base64.decode(encodedImage, android.util.Base64.DEFAULT))
                                .asBitmap()
                                .override(140, 160)
                                .into(invoice_details_certificate_img);
                    }
                }else{
                    if(rlInvoicePreviewLyt.getVisibility() == View.VISIBLE)
                        rlInvoicePreviewLyt.setVisibility(View.GONE);
                }

                rlInvoicePreviewLyt.setOnClickListener(new View.OnClickListener() {
                    
                    public void onClick(View v) {
                        if(lastEntretien.getPhotoFacture() != null && lastEntretien.getPhotoFacture().length() > 0){
                            try{
                                Intent intent = new Intent(InvoiceDetailsActivity.this, InvoiceImageActivity.class);
                                startActivity(intent); 
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });
                }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Configures the toolbar as the action bar, with a cross as the up icon and the invoice number
     * in the title. The title relies on the record that init already stored.
     */
    private void initToolbar(){
        try{
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(mActivity, R.drawable.ic_cross));
            // When init stored neither record, the title is left unchanged.
            if(current_maintenance != null)
                getSupportActionBar().setTitle(getString(R.string.label_bill_name) + " " + current_maintenance.invoice);
            else if(lastEntretien != null)
                getSupportActionBar().setTitle(getString(R.string.label_bill_name) + " " + lastEntretien.getNumFact());

            // Tapping the cross goes back, just as the home menu item does in
            // onOptionsItemSelected.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    onBackPressed();
                }
            });

            try {
                // Reaches the Toolbar's private title TextView by reflection so it can use the
                // Roboto Medium asset and the font_medium dimension in pixels. If the field does
                // not exist or cannot be accessed, the exception is ignored and the title keeps
                // its default style. Any other failure, such as a missing font asset, falls to the
                // outer catch.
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

    @Override
    protected void onDestroy() {
        try{
            // Clears both selections when the screen closes, so the next invoice screen does not
            // pick up this invoice; a screen recreated after a rotation still finds it.
            if (isFinishing()) {
                DataContext.setSelectedMaintananceForInvoice(null);
                DataContext.setSelectedMaintananceForInvoiceLastEntretien(null);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }

    
    /**
     * Handles the action-bar home item with a back press. The item is still passed to the
     * superclass, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (item != null && id == android.R.id.home) {  // app icon in action bar clicked; goto parent activity.
            InvoiceDetailsActivity.this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
