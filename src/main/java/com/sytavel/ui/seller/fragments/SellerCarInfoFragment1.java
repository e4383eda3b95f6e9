/*
 * Seller screen showing the seller's vehicles in a four-column grid, the current vehicle's
 * registration number, and a certificate date picked from a dialog. Selection runs through
 * SellerCarListAdapter, which updates DataContext's current index and then calls onItemSelected
 * here and on SellerCarInfoFragment2. This fragment then refreshes the registration field and asks
 * SellerCarInfoFragment2 to reload its data. checkValidation requires both fields to be filled;
 * when they are, it builds a SellerInformation and stores it in DataContext.
 */
package com.sytavel.ui.seller.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.SellerInformation;
import com.sytavel.models.Vehicle;
import com.sytavel.ui.seller.OnSelectCarListener;
import com.sytavel.ui.seller.adapter.SellerCarListAdapter;
import com.sytavel.utils.Logger;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SellerCarInfoFragment1 extends Fragment implements DatePickerDialog.OnDateSetListener, OnSelectCarListener {

    private View layout;

    private GridLayoutManager lLayout;
    SellerCarListAdapter mSellerCarListAdapter;
    RecyclerView rvSellerCarList;
    private EditText tvCarRegNumberValueTxt;
    private TextView tvCarInsuranceCertificateRegValueTxt;

    /**
     * Creates the fragment with an empty argument bundle; no arguments are read back.
     */
    public static SellerCarInfoFragment1 newInstance() {

        Bundle args = new Bundle();
        SellerCarInfoFragment1 fragment = new SellerCarInfoFragment1();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // If inflation or setup throws, the exception is printed and layout is returned as it
            // stands, possibly null.
            layout = inflater.inflate(R.layout.content_seller_car_fragment_1, container, false);
            rvSellerCarList = (RecyclerView) layout.findViewById(R.id.rvSellerCarList);
            tvCarInsuranceCertificateRegValueTxt = (TextView) layout.findViewById(R.id.tvCarInsuranceCertificateRegValueTxt);
            tvCarRegNumberValueTxt = (EditText) layout.findViewById(R.id.tvCarRegNumberValueTxt);

            rvSellerCarList.setHasFixedSize(true);
            lLayout = new GridLayoutManager(getActivity(), 4);
            rvSellerCarList.setLayoutManager(lLayout);
            setVehicleListData();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return layout;
    }

    private void setVehicleListData() {
        try {
            ArrayList<Vehicle> mVehiclesList = new ArrayList<>();

            mVehiclesList = DataContext.getAllVehicle();
            // The adapter gets this fragment and SellerCarInfoFragment2's shared instance as its
            // two selection listeners.
            mSellerCarListAdapter = new SellerCarListAdapter(getActivity(), mVehiclesList, this, SellerCarInfoFragment2.getInstance());
            rvSellerCarList.setAdapter(mSellerCarListAdapter);
            rvSellerCarList.setNestedScrollingEnabled(false);
            rvSellerCarList.setFocusable(false);

            // Fills the registration field for the vehicle that is already current, before any
            // tap.
            this.updateVehicleInfo();

            tvCarInsuranceCertificateRegValueTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Calendar max date
                    Calendar maxDate = Calendar.getInstance();
                    // Both calendars hold the current moment: maxDate rules out future dates, and
                    // now sets the initial selection to today.
                    Utils.hideSoftKeyboard(getActivity());
                    //Initialize Datepicker
                    Calendar now = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            SellerCarInfoFragment1.this,
                            now.get(Calendar.YEAR),
                            now.get(Calendar.MONTH),// Initial month selection
                            now.get(Calendar.DAY_OF_MONTH) // Initial day selection
                    );
                    datePickerDialog.setThemeDark(false);
                    datePickerDialog.vibrate(false);
                    datePickerDialog.setMaxDate(maxDate);

                    datePickerDialog.setAccentColor(Color.parseColor("#781A84"));
                    datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        try {

            Logger.d("selected_day", "__" + dayOfMonth);
            Logger.d("selected_month", "__" + monthOfYear);
            Logger.d("selected_year", "__" + year);
            String selectedDate;

            // Builds dd/MM/yyyy with zero padding; the picker's month is zero-based, hence the +1.
            // Day 5 with monthOfYear 8 gives "05/09/" followed by the year.
            if (dayOfMonth < 10) {
                selectedDate = "0" + dayOfMonth;
            } else {
                selectedDate = "" + dayOfMonth;
            }

            int month = monthOfYear + 1;
            if (month < 10) {
                selectedDate = selectedDate + "/0" + month;
            } else {

                selectedDate = selectedDate + "/" + month;
            }

            selectedDate = selectedDate + "/" + year;

            tvCarInsuranceCertificateRegValueTxt.setText(selectedDate);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemSelected(int position) {
        this.updateVehicleInfo();
    }

    private void updateVehicleInfo()
    {
        try {
            Vehicle currentVehicle = DataContext.getCurrentVehicle();
            // Copies the vehicle's licence into the editable field; SellerCarInfoFragment2 then
            // refreshes from the same shared DataContext state.
            tvCarRegNumberValueTxt.setText(currentVehicle.licence);

            SellerCarInfoFragment2.getInstance().setData();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean checkValidation() {

        // Stays false unless every check passes and the record is stored; any exception also
        // returns false.
        boolean Validation = false;

        try {

            // Checks run in order and stop at the first empty field: registration first, then
            // date. A null view skips its own check.
            if (tvCarRegNumberValueTxt != null && tvCarRegNumberValueTxt.getText().toString().length() == 0) {
                tvCarRegNumberValueTxt.requestFocus();
                tvCarRegNumberValueTxt.setError(getString(R.string.label_field_not_empty));
            } else if (tvCarInsuranceCertificateRegValueTxt != null && tvCarInsuranceCertificateRegValueTxt.getText().toString().length() == 0) {
                tvCarInsuranceCertificateRegValueTxt.setError(getString(R.string.label_field_not_empty));
                // The date field is filled only through the picker, so an alert is shown in
                // addition to the inline error.
                Utils.showAlertMessage(getActivity(),getString(R.string.label_field_not_empty));
                tvCarInsuranceCertificateRegValueTxt.requestFocus();
            } else {
                SellerInformation sellerInformation = new SellerInformation();

                // The vehicle id becomes text through string concatenation.
                sellerInformation.setVehicule_id(DataContext.getCurrentVehicle().id + "");
                sellerInformation.setImmatriculation(tvCarRegNumberValueTxt.getText().toString());
                String inputdate = tvCarInsuranceCertificateRegValueTxt.getText().toString();

                // Converts the shown dd/MM/yyyy back to yyyy-MM-dd for SellerInformation, so
                // "05/09/" plus the year becomes the year plus "-09-05".
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                Date date = null;
                try {
                    date = formatter.parse(inputdate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");
                sellerInformation.setCertif_immatriculation_delivrance(newFormat.format(date));

                DataContext.setSellerInformation(sellerInformation);

                Validation = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Validation;
    }

}
