/*
 * Collects one maintenance record for DataContext's current vehicle: invoice number, date,
 * kilometres, amount and a set of services chosen from a spinner. Kilometres and amount are kept
 * as plain text in tempKiloMeter and tempAmount. The focus listeners, validateAmount and
 * onOdometerSet refresh those fields and re-add the unit text to the inputs, and getOdometer and
 * getPrice parse the fields rather than the raw input. When every input is filled, validateForm
 * builds a Maintenance and AddMaintenanceTask sends it off the UI thread, closing the screen on
 * success or showing an alert otherwise. updateValidatedItems shows each selected service as a
 * removable item.
 */
package com.sytavel.ui.carMaintenance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.adapter.ServiceListSpinnerAdapter;
import com.sytavel.models.Maintenance;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.BaseActivity;
import com.sytavel.ui.OdometerDialogFragment;
import com.sytavel.utils.DateHelper;
import com.sytavel.utils.InternetConnection;
import com.sytavel.utils.Logger;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AddCarMaintenanceActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, OdometerDialogFragment.OdometerDialogListener {
    
    Activity mActivity;
    Context mContext;
    private Spinner multiSpinner;
    private ServiceListSpinnerAdapter serviceSpinnerAdapter;
    private TextView tv_invoice_date_picker;
    private EditText et_invoice_num, et_invoice_km, et_invoice_amount;
    private ImageView invoice_km_add;
    private LinearLayout validated_item_lyt, validated_frm;
    private RelativeLayout multi_spinner_lyt, lytOfValidItems;
    private List<com.sytavel.models.Service> serviceList;
    private TextView textViewTitle;
    private Vehicle vehicle;
    /**
     * Holds the kilometre text without its unit. It starts empty, so getOdometer returns -1 until
     * a value is entered.
     */
    String tempKiloMeter = "";
    /**
     * Holds the amount text without the euro sign. It stays null until validateAmount sees a
     * non-empty amount, and getPrice returns -1 while it is null.
     */
    String tempAmount;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_maintenance);
        mContext = this;
        mActivity = this;
        try {
            initToolbar();
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void initToolbar() {
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setTitle(getString(R.string.title_activity_addMaintenance));
            
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            try {
                Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
                f.setAccessible(true);
                TextView titleTextView = (TextView) f.get(toolbar);
                titleTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf"));
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (getResources().getDimension(R.dimen.font_medium)));
            }
            catch (NoSuchFieldException | IllegalAccessException e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            
        }
    }
    
    private void initUi() {
        
        tv_invoice_date_picker = findViewById(R.id.tv_invoice_date_picker);
        multiSpinner = findViewById(R.id.multi_spinner);
        validated_frm = findViewById(R.id.validated_frm);
        validated_item_lyt = findViewById(R.id.validated_item_lyt);
        multi_spinner_lyt = findViewById(R.id.multi_spinner_lyt);
        lytOfValidItems = findViewById(R.id.lytOfValidItems);
        et_invoice_num = findViewById(R.id.et_invoice_num);
        et_invoice_km = findViewById(R.id.et_invoice_km);
        et_invoice_amount = findViewById(R.id.et_invoice_amount);
        invoice_km_add = findViewById(R.id.invoice_km_add);
        
        try {
            // Any exception from this point on skips the remaining listener setup through the
            // catch at the end of the method.
            Logger.d("service_list", DataContext.getCurrentVehicle().serviceList.size() + "");
            vehicle = DataContext.getCurrentVehicle();
            // The adapter and serviceList are set only when the vehicle has at least one service;
            // otherwise serviceList stays null.
            if (vehicle.serviceList.size() > 0) {
                serviceList = DataContext.getCurrentVehicle().serviceList;
                serviceSpinnerAdapter = new ServiceListSpinnerAdapter(this, serviceList);
                multiSpinner.setAdapter(serviceSpinnerAdapter);
            }
            
            tv_invoice_date_picker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on today's date, and the chosen date comes back through
                    // onDateSet.
                    final Calendar mcurrentDate = Calendar.getInstance();
                    int year = mcurrentDate.get(Calendar.YEAR);
                    int month = mcurrentDate.get(Calendar.MONTH);
                    int day = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                    
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(AddCarMaintenanceActivity.this, year, month, day);
                    datePickerDialog.setThemeDark(false);
                    datePickerDialog.vibrate(false);
                    datePickerDialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.windows_blue));
                    datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
                    validateAmount();
                }
            });
            // Pre-fills today's date in dd/MM/yyyy, the same pattern that onDateSet writes and
            // DateHelper.getDate later receives.
            Date c = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String formattedDate = df.format(c);
            tv_invoice_date_picker.setText(formattedDate);

            // Clicks on the surrounding row are forwarded to the spinner, so the whole row opens
            // the service list. Like the other click handlers, it also calls validateAmount, so
            // the amount gets its euro suffix and tempAmount is refreshed.
            multi_spinner_lyt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    validateAmount();
                    multiSpinner.performClick();
                }
            });

            invoice_km_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both the add icon and the km field open the odometer dialog, and the picked
                    // value returns through onOdometerSet.
                    pickOdometer();
                    validateAmount();
                }
            });

            et_invoice_km.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickOdometer();
                    validateAmount();
                }
            });

            et_invoice_km.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Runs on both gaining and losing focus. It strips the kilometre suffix before
                    // adding it once, so repeated focus never doubles it.
                    if (et_invoice_km.getText().toString().length() > 0) {
                        tempKiloMeter = et_invoice_km.getText().toString();
                        if (tempKiloMeter.contains(getString(R.string.kilo_meter))) {
                            tempKiloMeter = tempKiloMeter.replace(getString(R.string.kilo_meter), "");
                        }
                        et_invoice_km.setText(tempKiloMeter.trim() + " " + getString(R.string.kilo_meter));
                    }
                }
            });

            // Leaving the amount field normalises its text and refreshes tempAmount.
            et_invoice_amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        validateAmount();
                    }
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void updateValidatedItems() {
        try {
            // The list is rebuilt from scratch on every call, so the items shown always match the
            // current selected flags.
            validated_item_lyt.removeAllViews();
            LinearLayout lytOfValidItem = null;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // i counts every service, selected or not, so finalI is the service's position in the
            // full list. With services A, B and C and only C selected, C's cancel icon uses index
            // 2.
            int i = -1;
            for (com.sytavel.models.Service service : DataContext.getCurrentVehicle().serviceList) {
                i++;
                if (service.selected) {
                    try {
                        
                        lytOfValidItem = new LinearLayout(this);
                        View view = inflater.inflate(R.layout.validated_items, null);
                        TextView txtService = view.findViewById(R.id.validated_item_name);
                        ImageView ivCancel = view.findViewById(R.id.validated_item_cancel);
                        txtService.setText(service.caption);
                        // The caption view carries the service id as its tag.
                        txtService.setTag(service.id);
                        
                        lytOfValidItem.addView(view);
                        final int finalI = i;
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    if (serviceList.size() > 0) {
                                        if (serviceList.contains(serviceList.get(finalI))) {
                                            try {
                                                // Clearing the flag and then calling this method
                                                // again drops the item from the rebuilt list.
                                                serviceList.get(finalI).setSelected(false);
                                                updateValidatedItems();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        validated_item_lyt.addView(lytOfValidItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // The container is made visible even when no service is selected, in which case it
            // stays empty.
            if (validated_item_lyt != null) {
                validated_item_lyt.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void validateForm(View view) {
        try {
            // The checks run in order and stop at the first empty input, so only one error shows
            // per attempt. The kilometre check reads tempKiloMeter, which the km focus listener or
            // onOdometerSet fills, not the field's text.
            if (et_invoice_num.getText().toString().trim().length() == 0) {
                et_invoice_num.setError(getString(R.string.alert_invoice_empty));
            } else if (tv_invoice_date_picker.getText().toString().trim().length() == 0) {
                tv_invoice_date_picker.setError(getString(R.string.label_add_date));
            } else if (tempKiloMeter.trim().length() == 0) {
                et_invoice_km.setError(getString(R.string.invalid_km));
            } else if (et_invoice_amount.getText().toString().trim().length() == 0) {
                et_invoice_amount.setError(getString(R.string.empty_invalid_amount));
            } else {
                // Refreshes tempAmount from the amount field, which the previous check proved
                // non-empty, so getPrice has text to parse.
                validateAmount();
                String date = DateHelper.getDate(tv_invoice_date_picker.getText().toString());
                Logger.d("date", date);
                Logger.d("caption", getMaintenanceCaption());
                Logger.d("price", getPrice() + "");
                Logger.d("km", tempKiloMeter.trim() + "");
                Logger.d("invoice num", getInvoice() + "");
                
                // Kilometres or an amount that cannot be parsed reach the record as -1 from
                // getOdometer and getPrice.
                Maintenance maintenance = new Maintenance("", date, "", "", getMaintenanceCaption(), "", getPrice(), getOdometer(), getInvoice());
                // The activity and the record are passed as the task's two parameters, in the
                // order that doInBackground casts them.
                new AddMaintenanceTask().execute(this, maintenance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private String getMaintenanceCaption() {
        // Joins the captions of the selected services with newlines. Each caption is prefixed by
        // "\n" and the first character is then removed, so A and C give "A\nC". With nothing
        // selected, the builder is empty and the replace leaves it empty.
        StringBuilder sb = new StringBuilder();
        for (com.sytavel.models.Service service : DataContext.getCurrentVehicle().serviceList) {
            if (service.selected) {
                sb.append("\n");
                sb.append(service.caption);
            }
        }
        sb.replace(0, 1, "");
        return sb.toString();
    }
    
    public void pickOdometer() {
        OdometerDialogFragment fragment = new OdometerDialogFragment();
        // The dialog starts at the current kilometre value, raised to at least 1000. With nothing
        // entered, getOdometer returns -1, so the dialog opens at 1000.
        int intialOdometer = getOdometer();
        if (intialOdometer < 1000)
            intialOdometer = 1000;
        fragment.setOdometer(intialOdometer);
        fragment.show(getSupportFragmentManager(), "OdometerDialogFragment");
    }
    
    /**
     * "45000 km" gives 45000. Returns -1 when the rest is not an integer,
     * e.g. "45 000".
     */
    private int getOdometer() {
        try {
            String km = tempKiloMeter;
            if (km.contains(getString(R.string.kilo_meter))) {
                km = km.replace(getString(R.string.kilo_meter), "");
            }
            return Integer.parseInt(km.trim());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * "12.50 €" and "12,50 €" give 12.5. Returns -1 on null or unparsable text.
     */
    public double getPrice() {
        try {
            String amt = tempAmount;
            if (amt.contains(getString(R.string.euro_symbol))) {
                amt = amt.replace(getString(R.string.euro_symbol), "");
            }
            return Double.parseDouble(amt.trim().replace(',', '.'));
        } catch (Exception e) {
            return -1;
        }
    }
    
    public String getInvoice() {
        String invoice;
        invoice = et_invoice_num.getText().toString();
        if (invoice == null) {
            invoice = "";
        }
        return invoice;
    }
    
    private void validateAmount() {
        // Only a non-empty field is changed. The euro sign is stripped before one is appended, so
        // "12.50 €" stays "12.50 €" instead of gaining a second sign.
        if (et_invoice_amount.getText().toString().length() > 0) {
            tempAmount = et_invoice_amount.getText().toString();
            if (tempAmount.contains(getString(R.string.euro_symbol))) {
                tempAmount = tempAmount.replace(getString(R.string.euro_symbol), "");
            }
            et_invoice_amount.setText(tempAmount.trim() + " " + getString(R.string.euro_symbol));
        }
        
    }
    
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        try {
            String day = "";
            // Pads day and month to two digits and turns the zero-based monthOfYear into 1 to 12,
            // so day 5 with monthOfYear 0 gives "05" and "/01".
            if (dayOfMonth < 10) {
                day = "0" + dayOfMonth;
            } else {
                day = dayOfMonth + "";
            }
            
            monthOfYear++;
            String month = "";
            if (monthOfYear < 10) {
                month = "/0" + monthOfYear;
            } else {
                month = "/" + monthOfYear;
            }
            
            String sdate = day + month + "/" + year;
            // The string is parsed and then formatted again with the same pattern; the result is
            // both shown and stored as the view's tag.
            Date date1 = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(sdate);
            String formattedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date1);
            tv_invoice_date_picker.setText(formattedDate);
            tv_invoice_date_picker.setTag(formattedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public void onOdometerSet(int value) {
        // The dialog's value is multiplied by 1000 before use, so 45 becomes "45000".
        // tempKiloMeter is set directly because validateForm reads it rather than the field.
        et_invoice_km.setText((value * 1000) + "");
        et_invoice_km.setError(null);
        tempKiloMeter = (value * 1000) + "";
        // Taking focus fires the km focus listener, which appends the unit.
        et_invoice_km.requestFocus();
    }
    
    /**
     * Returns true for every item, so no item reaches the base class; only action_close acts, by
     * closing the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_close:
                mActivity.finish();
                return true;
            default:
                return true;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_car_seller_info, menu);
        return true;
    }
    
    
    private class AddMaintenanceTask extends AsyncTask<Object, Integer, Boolean> {
        
        /**
         * Both fields are set in doInBackground and read back in onPostExecute.
         */
        private AddCarMaintenanceActivity activity;
        private Maintenance maintenance;
        
        @Override
        protected Boolean doInBackground(Object... obj) {
            // The arguments must be the activity first and the Maintenance second, matching how
            // validateForm passes them.
            activity = (AddCarMaintenanceActivity) obj[0];
            maintenance = (Maintenance) obj[1];
            
            // Runs off the UI thread. With no connection it returns false without calling
            // DataContext.
            return InternetConnection.checkInternet(AddCarMaintenanceActivity.this) ? DataContext.addMaintenance(activity.vehicle, maintenance) : false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Runs back on the UI thread: success closes the screen, while a failure or a missing
            // connection shows an error alert and keeps the form open.
            if (result) {
                activity.finish();
            } else {
                Utils.showAlertMessage(activity, getString(R.string.label_alert_error_occured));
            }
            
        }
    }
    
}
