/*
 * Shows a preview of one picked document file and asks the user for a caption for it. The file
 * arrives as the "documentInfo" intent extra. When it is present, the preview is loaded and the
 * caption field is wired up. Pressing Enter or Done with non-empty text then returns the caption
 * and the same file to the caller with RESULT_OK and closes the screen. Leaving through the
 * toolbar's up action finishes with no result.
 */
package com.sytavel.ui.newCar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.ui.BaseActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;

public class AddCarDocumentsActivity extends BaseActivity {

    /**
     * Placeholder area over the image slot; it is hidden once a preview has been loaded.
     */
    private View
            custom_document_image_view;
    private ImageView
            custom_document_image;
    private EditText
            etCustomDocumentCaption;

    private TextView
            textViewTitle;
    private File
            mediaFile;
    /**
     * Both hold this activity. They are set in onCreate before initToolbar, which reads mActivity
     * to load the close icon.
     */
    Context mContext;
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since initToolbar and initUi look up views in it.
        setContentView(R.layout.custome_layout_add_document_alert);
        mContext = this;
        mActivity = this;
        initToolbar();
        initUi();
    }

    private void initToolbar(){
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(mActivity, R.drawable.ic_cross));
            // The title is set before the reflection below, so the Toolbar's title view read there
            // has been created.
            getSupportActionBar().setTitle(getString(R.string.title_activity_addCar));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Reaches the Toolbar's private title view by reflection to apply the medium Roboto
            // face and size. If the field is missing or inaccessible, the title keeps its default
            // style.
            try {
                Field titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
                titleField.setAccessible(true);
                TextView barTitleView   = (TextView) titleField.get(toolbar);
                barTitleView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf"));
                barTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.font_medium));
            }catch (NoSuchFieldException | IllegalAccessException ignored){}
        }catch (Exception e){e.printStackTrace();}
    }
    private void initUi()
    {
        try{
            custom_document_image =  findViewById(R.id.custom_document_image);
            custom_document_image_view =  findViewById(R.id.custom_document_image_view);
            etCustomDocumentCaption =findViewById(R.id.etCustomDocumentCaption);
            mediaFile = null;
            // This throws if the intent has no extras. The outer catch then leaves the screen with
            // no preview and no caption listener.
            mediaFile = (File)getIntent().getExtras().get("documentInfo");
            if(mediaFile!=null) {
                showDocumentPreview();
            }
        }
        catch (Exception e){e.printStackTrace();}
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up finishes without calling setResult, so the caller receives RESULT_CANCELED. True is
        // returned for every item, not just home.
        if (item.getItemId() == android.R.id.home) {
            mActivity.finish();
        }
        return true;
    }
    private void showDocumentPreview()
    {
        try {

            if (mediaFile.exists()) {
                // onlyScaleDown keeps images smaller than 344x244 at their own size. Larger ones
                // are shrunk and center-cropped into that box.
                Picasso.with(this).load(mediaFile)
                        .resize(344, 244)
                        .centerCrop().onlyScaleDown().into(custom_document_image);
                custom_document_image_view.setVisibility(View.GONE);
            }


            etCustomDocumentCaption.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Both a hardware Enter key event and the IME Done action submit the caption.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        // An empty caption keeps the screen open. The event is still consumed
                        // below, so the keyboard stays hidden.
                        if (etCustomDocumentCaption.getText().toString().length() > 0) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("DOCUMENT_CAPTION",etCustomDocumentCaption.getText().toString());
                            returnIntent.putExtra("documentInfo",mediaFile);
                            setResult(Activity.RESULT_OK, returnIntent);
                            // The image and text are cleared before finishing. The caller reads
                            // the caption under DOCUMENT_CAPTION and the file under documentInfo.
                            custom_document_image.setImageDrawable(null);
                            etCustomDocumentCaption.setText("");
                            mActivity.finish();
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        catch (Exception ex){ex.printStackTrace();}


    }
}
