/*
 * Runs one step of a seller's car-information form. It fills brand and model spinners from lists
 * that DataContext holds, loads the versions for the chosen brand id, and prefills mileage and
 * registration date from the current vehicle. onCreateView binds the views and then calls setData.
 * setData reuses cached lists or starts GetModelAndMarqueList, and each brand selection starts
 * GetVersionListByMarqueId. Two maps turn the suggestion text shown in a spinner into an id, and
 * they must be filled before updatedInfoVehicle can preselect anything. checkValidation then
 * copies the entered values into the shared SellerInformation.
 */
package com.sytavel.ui.seller.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Marque;
import com.sytavel.models.Modele;
import com.sytavel.models.SellerInformation;
import com.sytavel.models.Version;
import com.sytavel.ui.seller.OnSelectCarListener;
import com.sytavel.ui.seller.adapter.SellerCarVersionListAdapter;
import com.sytavel.utils.InternetConnection;
import com.sytavel.utils.Logger;
import com.sytavel.utils.PreferencesManager;
import com.sytavel.utils.Utils;
import com.sytavel.webservice.DataContext;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Acts as the date picker's listener, so onDateSet writes the picked date into the registration
 * field. As an OnSelectCarListener, each car selection re-runs the prefill from the current
 * vehicle.
 */
public class SellerCarInfoFragment2 extends Fragment implements DatePickerDialog.OnDateSetListener, OnSelectCarListener {

    /**
     * Root view returned by onCreateView; if inflate throws, it stays unset and onCreateView
     * returns whatever it held before.
     */
    private View layout;
    AppCompatSpinner spCarMarqueSpinner;
    AppCompatSpinner spCarModelSpinner;
    private SellerCarVersionListAdapter mSellerCarVersionListAdapter;
    private RecyclerView rvVersionList;
    private LinearLayoutManager lLayout;
    private TextView tvCarRegDateValueTxt, tvCarKilometerValueTxt;
    private RelativeLayout rlCarVersionLyt;
    private AutoCompleteTextView tvCarMarqueValueTxt, tvCarModelValueTxt;
    RadioGroup rgCarGearBoxValueGroup;
    RadioButton rbCarGearBoxValueManual;
    RadioButton rbCarGearBoxValueAuto;
    AppCompatSpinner spCarEnergySpinner;
    /**
     * Assigned only in GetModelAndMarqueList.onPostExecute, so while they are null
     * updatedInfoVehicle sets the tag but skips setSelection.
     */
    ArrayAdapter<String> marquesAdapter, modelAdapter;

    static SellerCarInfoFragment2 fragment = null;

    /**
     * Maps each brand suggestion string to its id. setData adds to it without clearing and the
     * fetch task clears it first; a duplicate suggestion keeps the id of the last entry.
     */
    LinkedHashMap<String, String> selectedMarquesIndexValue = new LinkedHashMap<>();
    /**
     * Maps each model suggestion string to its id, looked up with the key brand + " - " + desc;
     * for brand "A" and desc "B" the key is "A - B".
     */
    LinkedHashMap<String, String> selectedModelsIndexValue = new LinkedHashMap<>();
    /**
     * Backs the version list. It lives on the fragment instance, not the view, so a rebuilt view
     * reuses it in setData instead of fetching again.
     */
    ArrayList<Version> mVersionList = new ArrayList<>();
    /**
     * Copies of the DataContext lists, filled by GetModelAndMarqueList in the background;
     * non-empty only after that task ran for this instance.
     */
    ArrayList<Marque> marqueList = new ArrayList<>();
    ArrayList<Modele> modelesList = new ArrayList<>();

    /**
     * Arguments are an empty bundle; the fragment reads nothing from them.
     */
    public static SellerCarInfoFragment2 newInstance() {
        Bundle args = new Bundle();
        // The static field keeps the most recently created instance, until an instance builds
        // its view (one the pager restored after a recreation). getInstance returns it, or null
        // before newInstance is first called.
        fragment = new SellerCarInfoFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    public static SellerCarInfoFragment2 getInstance() {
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
            fragment = this;
            layout = inflater.inflate(R.layout.content_seller_car_fragment_2, container, false);

            rvVersionList = (RecyclerView) layout.findViewById(R.id.rvVersionList);
            tvCarRegDateValueTxt = (TextView) layout.findViewById(R.id.tvCarRegDateValueTxt);
            tvCarKilometerValueTxt = (TextView) layout.findViewById(R.id.tvCarKilometerValueTxt);
            rlCarVersionLyt = (RelativeLayout) layout.findViewById(R.id.rlCarVersionLyt);

            lLayout = new LinearLayoutManager(getActivity());

            rvVersionList.setLayoutManager(lLayout);
            rvVersionList.setNestedScrollingEnabled(false);

            tvCarModelValueTxt = (AutoCompleteTextView) layout.findViewById(R.id.tvCarModelValueTxt);
            tvCarMarqueValueTxt = (AutoCompleteTextView) layout.findViewById(R.id.tvCarMarqueValueTxt);
            rgCarGearBoxValueGroup = (RadioGroup) layout.findViewById(R.id.rgCarGearBoxValueGroup);
            rbCarGearBoxValueAuto = (RadioButton) layout.findViewById(R.id.rbCarGearBoxValueAuto);
            rbCarGearBoxValueManual = (RadioButton) layout.findViewById(R.id.rbCarGearBoxValueManual);
            spCarEnergySpinner = (AppCompatSpinner) layout.findViewById(R.id.spCarEnergySpinner);

            spCarMarqueSpinner = (AppCompatSpinner) layout.findViewById(R.id.spCarMarqueSpinner);
            spCarModelSpinner = (AppCompatSpinner) layout.findViewById(R.id.spCarModelSpinner);

            // All views must be bound before setData runs, since it uses them right away. Any
            // exception is only printed, and the layout, even if half built, is still returned.
            setData();
        } catch (Exception error) {
            error.printStackTrace();
        }

        // Inflate the layout for this fragment
        return layout;
    }

    /**
     * Order matters: versions first, then the prefill, then the spinner suggestions, then the
     * listeners. The prefill therefore works with whatever the maps held from an earlier call.
     * Every failure is caught and printed, so the screen may stay partly filled.
     */
    public void setData() {
        try {

            if (mVersionList != null && mVersionList.size() > 0) {
                mSellerCarVersionListAdapter = new SellerCarVersionListAdapter(getActivity(), mVersionList);
                rvVersionList.setAdapter(mSellerCarVersionListAdapter);
            } else {
                // On the first view the map is still empty (it is filled further down), so this
                // lookup gives null and no version request starts. It only hits when the instance
                // already filled the map earlier.
                String selectedMarque = selectedMarquesIndexValue.get(DataContext.getCurrentVehicle().brand);
                spCarMarqueSpinner.setTag(selectedMarque);
                if (spCarMarqueSpinner.getTag() != null && spCarMarqueSpinner.getTag().toString().length() > 0) {
                    new GetVersionListByMarqueId().execute(spCarMarqueSpinner.getTag().toString());
                }
            }

            // Runs before this call refills the maps below, so on a first call it finds them empty
            // and only sets mileage and date.
            updatedInfoVehicle();

            // The cached lists are used only if both are non-null; otherwise a fetch starts, but
            // only when online, and offline the spinners stay empty.
            if (DataContext.getMarqueList() != null && DataContext.getModelsList() != null) {
                if (DataContext.getMarqueList().size() > 0) {
                    ArrayList<String> marqueSuggestions = new ArrayList<>();

                    for (int idx = 0; idx < DataContext.getMarqueList().size(); idx++) {
                        marqueSuggestions.add(DataContext.getMarqueList().get(idx).getSuggestion());
                        selectedMarquesIndexValue.put(DataContext.getMarqueList().get(idx).getSuggestion(), DataContext.getMarqueList().get(idx).getId());
                    }

                    if (marqueSuggestions.size() > 0) {
                        // This adapter is not stored in marquesAdapter, so a later
                        // updatedInfoVehicle can tag the spinner but cannot move its selection.
                        spCarMarqueSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, marqueSuggestions));
                    }
                }

                if (DataContext.getModelsList().size() > 0) {
                    ArrayList<String> modelSuggestions = new ArrayList<>();

                    for (int idx = 0; idx < DataContext.getModelsList().size(); idx++) {
                        modelSuggestions.add(DataContext.getModelsList().get(idx).getSuggestion());
                        selectedModelsIndexValue.put(DataContext.getModelsList().get(idx).getSuggestion(), DataContext.getModelsList().get(idx).getId());
                    }

                    if (modelSuggestions.size() > 0) {
                        spCarModelSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, modelSuggestions));
                    }
                }
            } else {
                if (InternetConnection.checkInternet(getActivity())) {
                    // The task reads the same DataContext getters in the background and fills the
                    // spinners when it finishes.
                    new GetModelAndMarqueList().execute();
                }
            }

            tvCarRegDateValueTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Used as the upper bound, so the picker opens on today and offers no later
                    // day.
                    Calendar maxDate = Calendar.getInstance();
                    Utils.hideSoftKeyboard(getActivity());
                    Calendar calendar = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                            SellerCarInfoFragment2.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)
                    );
                    datePickerDialog.setThemeDark(false);
                    datePickerDialog.vibrate(false);
                    datePickerDialog.setMaxDate(maxDate);
                    datePickerDialog.setAccentColor(Color.parseColor("#781A84"));
                    // This fragment was passed as the listener above, so the picked value arrives
                    // in onDateSet.
                    datePickerDialog.show(getActivity().getFragmentManager(), "Datepickerdialog");

                }
            });

            // These lists hold Marque and Modele objects, so the adapter shows their toString
            // text. When non-empty they replace the suggestion adapters set above, and
            // selectedMarquesIndexValue is then looked up with that text.
            if (marqueList.size() > 0) {
                spCarMarqueSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, marqueList));
            }

            if (modelesList.size() > 0) {
                spCarModelSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, modelesList));
            }

            // Android calls this for the first selection after an adapter is set as well as for
            // user picks, so each time a version fetch may start. If two fetches overlap, the one
            // that finishes last sets the list.
            spCarMarqueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Text not present in the map gives a null tag, and no fetch is started.
                    String selectedMarque = selectedMarquesIndexValue.get(spCarMarqueSpinner.getSelectedItem().toString());
                    spCarMarqueSpinner.setTag(selectedMarque);
                    if (spCarMarqueSpinner.getTag() != null && spCarMarqueSpinner.getTag().toString().length() > 0) {
                        new GetVersionListByMarqueId().execute(spCarMarqueSpinner.getTag().toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        try {
            Logger.d("selected_day", "__" + dayOfMonth);
            Logger.d("selected_month", "__" + monthOfYear);
            Logger.d("selected_year", "__" + year);
            String day = "";
            String month = "";
            String selected_Date = "";

            if (dayOfMonth < 10) {
                day = "0" + dayOfMonth;
            } else {
                day = "" + dayOfMonth;
            }

            if (monthOfYear + 1 < 10) {
                month = "0" + (monthOfYear + 1);
            } else {
                month = "" + (monthOfYear + 1);
            }

            selected_Date = day + "/" + month + "/" + year;
            tvCarRegDateValueTxt.setText(selected_Date);

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    public void onItemSelected(int position) {
        updatedInfoVehicle();
    }

    /**
     * Preselects brand and model when the maps are filled and the vehicle has a brand or desc. It
     * shows mileage, with 0 shown as empty, and fills the registration date from
     * miseEnCirculation. If that is empty it falls back to the technical control date, but only
     * when isPremier is true, and otherwise clears the field.
     */
    public void updatedInfoVehicle() {
        try {

            if (selectedMarquesIndexValue != null && selectedMarquesIndexValue.size() > 0 && DataContext.getCurrentVehicle().brand != null && DataContext.getCurrentVehicle().brand.length() > 0) {
                String selectedMarque = selectedMarquesIndexValue.get(DataContext.getCurrentVehicle().brand);

                if (selectedMarque != null && !TextUtils.isEmpty(selectedMarque)) {
                    spCarMarqueSpinner.setTag(selectedMarque);

                    if(marquesAdapter != null){
                        int position = marquesAdapter.getPosition(DataContext.getCurrentVehicle().brand);
                        spCarMarqueSpinner.setSelection(position);
                    }
                }
            }

            if (selectedModelsIndexValue != null && selectedModelsIndexValue.size() > 0 && DataContext.getCurrentVehicle().desc != null && DataContext.getCurrentVehicle().desc.length() > 0) {
                // The model key joins brand and desc with " - ", the same form that
                // GetModelAndMarqueList uses for its lookup.
                String selectedModel = selectedModelsIndexValue.get(DataContext.getCurrentVehicle().brand + " - " + DataContext.getCurrentVehicle().desc);

                if (selectedModel != null && !TextUtils.isEmpty(selectedModel)) {
                    spCarModelSpinner.setTag(selectedModel);

                    if(modelAdapter != null){
                        int position = modelAdapter.getPosition(DataContext.getCurrentVehicle().brand + " - " + DataContext.getCurrentVehicle().desc);
                        spCarModelSpinner.setSelection(position);
                    }
                }
            }

            // A stored mileage of 0 shows as empty, so checkValidation asks the user to enter one.
            tvCarKilometerValueTxt.setText(DataContext.getCurrentVehicle().actuelMileage != 0 ? "" + DataContext.getCurrentVehicle().actuelMileage : "");

            Calendar cal = Calendar.getInstance();

            if (DataContext.getCurrentVehicle().miseEnCirculation != null && DataContext.getCurrentVehicle().miseEnCirculation.length() > 0) {

                // The stored date is expected as yyyy-MM-dd. If parsing fails, cal keeps the
                // current time and today's date is shown.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = sdf.parse(DataContext.getCurrentVehicle().miseEnCirculation);
                    cal.setTime(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                // No zero padding here: day 5 of month index 2 shows as "5/3/" plus the year. The
                // dd/MM/yyyy pattern in checkValidation still parses single digits.
                tvCarRegDateValueTxt.setText(day + "/" + (month + 1) + "/" + year);

            } else {
                // Without a circulation date, the technical control date is used only when
                // isPremier is true.
                if (DataContext.getCurrentVehicle().getTechnicalControl().isPremier()) {

                    if (DataContext.getCurrentVehicle().getTechnicalControl().getDate() != null && DataContext.getCurrentVehicle().getTechnicalControl().getDate().length() > 0) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date = sdf.parse(DataContext.getCurrentVehicle().getTechnicalControl().getDate());
                            cal.setTime(date);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        tvCarRegDateValueTxt.setText(day + "/" + (month + 1) + "/" + year);
                    } else {
                        tvCarRegDateValueTxt.setText("");
                    }
                } else {
                    tvCarRegDateValueTxt.setText("");
                }
            }

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Checks date, brand, model, mileage and version in that order. The first one that fails flags
     * its field or shows an alert and the method returns false. Only when all pass is the date
     * turned into yyyy-MM-dd and every value written back through
     * DataContext.setSellerInformation. Any exception also gives false.
     */
    public boolean checkValidation() {
        boolean isValidationSuccess = false;

        try {
            if (tvCarRegDateValueTxt != null && tvCarRegDateValueTxt.getText().toString().length() == 0) { // Date Validation
                tvCarRegDateValueTxt.requestFocus();
                Utils.showAlertMessage(getActivity(), getString(R.string.label_enter_date));
                tvCarRegDateValueTxt.setError(getString(R.string.label_enter_date));
            }else if (spCarMarqueSpinner.getSelectedItem().toString().length() == 0) { // Marque Validation
                tvCarMarqueValueTxt.setError(getString(R.string.label_enter_brand));
                tvCarMarqueValueTxt.requestFocus();
            } else if (spCarModelSpinner.getSelectedItem().toString().length() == 0) { // Model Validation
                tvCarModelValueTxt.setError(getString(R.string.label_enter_model));
                tvCarModelValueTxt.requestFocus();
            } else if (tvCarKilometerValueTxt != null && tvCarKilometerValueTxt.getText().toString().length() == 0) { // Kilometer Odometer Validation
                tvCarKilometerValueTxt.setError(getString(R.string.label_enter_km));
                tvCarKilometerValueTxt.requestFocus();
            } else if (PreferencesManager.getSellerVersionLibelle(getActivity()) == null || PreferencesManager.getSellerVersionLibelle(getActivity()).length() == 0) { // Version Validation
                Utils.showAlertMessage(getActivity(), getString(R.string.label_enter_version));
            } else {
                SellerInformation sellerInformation = DataContext.getSellerInformation();

                String dataStr = tvCarRegDateValueTxt.getText().toString();

                // Reverses the onDateSet format: "05/03/" plus the year becomes the year followed
                // by "-03-05" after the second format.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                Date date = null;
                try {
                    date = sdf.parse(dataStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
                dataStr = spf.format(date);
                sellerInformation.setDate_prem_immatriculation(dataStr);

                sellerInformation.setMarque_libelle(spCarMarqueSpinner.getSelectedItem().toString());
                sellerInformation.setModele_libelle(spCarModelSpinner.getSelectedItem().toString());
                sellerInformation.setKilometrage(tvCarKilometerValueTxt.getText().toString());

                // Only the automatic button is read; when it is unchecked the value is false,
                // whatever the manual button shows.
                sellerInformation.setIs_automatique(rbCarGearBoxValueAuto.isChecked() ? true : false);
                sellerInformation.setEnergie_libelle(spCarEnergySpinner.getSelectedItem().toString());
                sellerInformation.setVersion_libelle(PreferencesManager.getSellerVersionLibelle(getActivity()));

                DataContext.setSellerInformation(sellerInformation);

                isValidationSuccess = true;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
        return isValidationSuccess;
    }

    /**
     * Takes a brand id as its one parameter and fills the version list when the lookup returns at
     * least one entry.
     */
    private class GetVersionListByMarqueId extends AsyncTask<String, Integer, Boolean> {
        /**
         * Left false unless the lookup returned a non-empty list; doInBackground returns it and
         * onPostExecute branches on that result.
         */
        boolean isSuccess = false;
        private ProgressDialog progress;
        List<Version> versions;

        @Override
        protected void onPreExecute() {
            // Each task keeps its own dialog, so tasks running together each dismiss theirs.
            progress = ProgressDialog.show(getActivity(), "", getString( R.string.global_loading), true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isVersionAvailable = false;

            // The version lookup runs off the main thread. mVersionList, which backs the shown
            // list, is replaced in onPostExecute and only when the result is non-empty, so an
            // empty result keeps the previous versions.
            versions = DataContext.getVersionList(params[0]);
            if (versions != null && versions.size() > 0) {
                isVersionAvailable = true;
            }

            if (isVersionAvailable) {
                isSuccess = true;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (progress != null) {
                progress.dismiss();
            }

            // On a false result only the dialog is dismissed; the old list, and whether the
            // version section is shown, stay as they were.
            if (aBoolean) {
                mVersionList.clear();
                mVersionList.addAll(versions);
                if (mVersionList != null && mVersionList.size() > 0) {
                    // A new adapter is built on every success instead of updating the old one. The
                    // version section is made visible only here.
                    mSellerCarVersionListAdapter = new SellerCarVersionListAdapter(getActivity(), mVersionList);
                    rvVersionList.setAdapter(mSellerCarVersionListAdapter);
                    rlCarVersionLyt.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Copies the DataContext brand and model lists into this fragment's fields in the background.
     * On the main thread it then rebuilds both suggestion maps and adapters and preselects the
     * current vehicle's brand and model.
     */
    private class GetModelAndMarqueList extends AsyncTask<Object, Integer, Boolean> {
        boolean isSuccess = false;
        private ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(getActivity(), "", getString(R.string.global_loading), true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean isModelDataAvailable = false;
            boolean isMarqueDataAvailable = false;

            if (DataContext.getModelsList() != null && DataContext.getModelsList().size() > 0) {
                modelesList.clear();
                modelesList.addAll(DataContext.getModelsList());

                isModelDataAvailable = true;
            }

            if (DataContext.getMarqueList() != null && DataContext.getMarqueList().size() > 0) {
                marqueList.clear();
                marqueList.addAll(DataContext.getMarqueList());

                isMarqueDataAvailable = true;
            }

            // Both lists must be non-empty; if only one is, its copy stays in the field but
            // nothing is shown.
            if (isMarqueDataAvailable && isModelDataAvailable) {
                isSuccess = true;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (progress != null) {
                progress.dismiss();
            }

            if (aBoolean) {
                if (marqueList.size() > 0) {
                    ArrayList<String> marqueSuggestions = new ArrayList<>();
                    // Cleared first, unlike in setData, so keys from an earlier list do not stay
                    // in the map.
                    selectedMarquesIndexValue.clear();

                    for (int idx = 0; idx < marqueList.size(); idx++) {
                        marqueSuggestions.add(marqueList.get(idx).getSuggestion());
                        selectedMarquesIndexValue.put(marqueList.get(idx).getSuggestion(), marqueList.get(idx).getId());
                    }

                    if (marqueSuggestions.size() > 0) {
                        marquesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, marqueSuggestions);
                        spCarMarqueSpinner.setAdapter(marquesAdapter);

                        // Same preselection as updatedInfoVehicle, with an added null check on the
                        // current vehicle, and it runs now that marquesAdapter is set.
                        if(selectedMarquesIndexValue!=null && selectedMarquesIndexValue.size()>0 && DataContext.getCurrentVehicle()!=null && DataContext.getCurrentVehicle().brand!=null && DataContext.getCurrentVehicle().brand.length()>0){
                            String selectedMarque=selectedMarquesIndexValue.get(DataContext.getCurrentVehicle().brand);

                            if(selectedMarque!=null && !TextUtils.isEmpty(selectedMarque)){
                                spCarMarqueSpinner.setTag(selectedMarque);

                                // A hit in the map means the brand is one of marqueSuggestions'
                                // strings, so getPosition finds it rather than returning -1.
                                int position = marquesAdapter.getPosition(DataContext.getCurrentVehicle().brand);
                                spCarMarqueSpinner.setSelection(position);
                            }
                        }
                    }
                }

                if (modelesList.size() > 0) {
                    ArrayList<String> modelSuggestions = new ArrayList<>();
                    // Cleared for the same reason as the brand map, so only models from this
                    // result map to ids.
                    selectedModelsIndexValue.clear();

                    for (int idx = 0; idx < modelesList.size(); idx++) {
                        modelSuggestions.add(modelesList.get(idx).getSuggestion());
                        selectedModelsIndexValue.put(modelesList.get(idx).getSuggestion(), modelesList.get(idx).getId());
                    }

                    if (modelSuggestions.size() > 0) {
                        modelAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, modelSuggestions);
                        spCarModelSpinner.setAdapter(modelAdapter);

                        if(selectedModelsIndexValue!=null && selectedModelsIndexValue.size()>0 && DataContext.getCurrentVehicle()!=null && DataContext.getCurrentVehicle().desc!=null && DataContext.getCurrentVehicle().desc.length()>0){
                            // The key is built as brand + " - " + desc; it only matches a model
                            // suggestion written in exactly that form.
                            String selectedModel=selectedModelsIndexValue.get(DataContext.getCurrentVehicle().brand + " - " + DataContext.getCurrentVehicle().desc);

                            if(selectedModel!=null && !TextUtils.isEmpty(selectedModel)){
                                spCarModelSpinner.setTag(selectedModel);

                                // The map hit means this string is one of modelSuggestions, so
                                // getPosition finds it and the selection moves to it.
                                int position = modelAdapter.getPosition(DataContext.getCurrentVehicle().brand + " - " + DataContext.getCurrentVehicle().desc);
                                spCarModelSpinner.setSelection(position);
                            }
                        }
                    }
                }
            }
        }
    }
}
