/*
 * Shows maintenance records grouped by year, with a total row placed above each year's records.
 * setMaintenanceList builds this grouped list once. getView tells a total row from a record by its
 * null id, picks one of two row layouts, and renders either the yearly sum or the record's details
 * as HTML. Records must arrive with each year in one contiguous run, because a year split across
 * runs gets one total row per run.
 */
package com.sytavel.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytavel.R;
import com.sytavel.models.Maintenance;
import com.sytavel.utils.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MaintenanceListAdapter extends BaseAdapter {

    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * Holds the records and the generated total rows in display order, in a new list separate from
     * the one passed in.
     */
    private List<Maintenance> maintenanceListWithTotal = null;

    public MaintenanceListAdapter(Context context, List<Maintenance> maintenanceList) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setMaintenanceList(maintenanceList);
    }

    @Override
    public int getCount() {
        return this.maintenanceListWithTotal.size();
    }

    @Override
    public Object getItem(int position) {
        return this.maintenanceListWithTotal.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Maintenance maintenance = this.maintenanceListWithTotal.get(position);
        if (convertView == null) {
            if (maintenance.id == null) { // if total
                convertView = this.inflater.inflate(R.layout.item_total_maintenance, parent, false);
            } else {
                convertView = this.inflater.inflate(R.layout.item_maintenance, parent, false);
            }
        }
        // si changement de type, on inflate une nouvelle view
        TextView maintenanceContent = convertView.findViewById(R.id.maintenanceContent);
        // A recycled view may have the other row layout. The code tells the two apart by whether
        // maintenanceContent exists, which relies on only item_maintenance containing that view.
        if (maintenance.id == null && maintenanceContent != null)
            convertView = this.inflater.inflate(R.layout.item_total_maintenance, parent, false);
        else if (maintenance.id != null && maintenanceContent == null) {
            convertView = this.inflater.inflate(R.layout.item_maintenance, parent, false);
            maintenanceContent = convertView.findViewById(R.id.maintenanceContent);
        }

        TextView maintenanceCaption = convertView.findViewById(R.id.maintenanceCaption);
        ImageView imageViewWarning = convertView.findViewById(R.id.warningIcon);

        String textContent;
        // The warning icon stays visible only for a record with an odometer of zero or more and
        // type "1", and every other branch clears it.
        boolean showWarning = true;
        if (maintenance.id == null) {
            // Total rows carry the year in date and the sum in price. This format uses the default
            // locale, unlike the record formats that use Locale.FRANCE.
            maintenanceCaption.setText(String.format("Total entretien : %,.2f \ufffd", maintenance.price));
            TextView maintenanceYear = convertView.findViewById(R.id.maintenanceYear);
            maintenanceYear.setText(maintenance.date);
            showWarning = false;
        } else {
            maintenanceCaption.setText(maintenance.caption);
            // A negative odometer selects the short sent-date text, which has no mileage or
            // amount.
            if (maintenance.odometer >= 0) {
                if ("1".equals(maintenance.type)) {
                    textContent = String.format(Locale.FRANCE, "Entretien \ufffd pr\ufffdvoir<br>le <b>%s</b> \ufffd <b>%,d km</b>", DateHelper.getDisplayShortDate(maintenance.date), maintenance.odometer);
                } else if (maintenance.invoice != null && !maintenance.invoice.isEmpty()) {
                    textContent = String.format(Locale.FRANCE, "Facture n\ufffd<b>%s</b><br>le <b>%s</b> \ufffd <b>%,d km</b><br>pour un montant de <b>%,.2f \ufffd</b>", maintenance.invoice, DateHelper.getDisplayShortDate(maintenance.date), maintenance.odometer, maintenance.price);
                    showWarning = false;
                } else {
                    textContent = String.format(Locale.FRANCE, "Effectu\ufffd le <b>%s</b> \ufffd <b>%,d km</b><br>pour un montant de <b>%,.2f \ufffd</b>", DateHelper.getDisplayShortDate(maintenance.date), maintenance.odometer, maintenance.price);
                    showWarning = false;
                }
            } else {
                textContent = String.format("Envoy\ufffde le <b>%s</b>", DateHelper.getDisplayShortDate(maintenance.date));
                showWarning = false;
            }
            // The strings contain b and br tags, so Html.fromHtml renders them as bold text and
            // line breaks.
            maintenanceContent.setText(Html.fromHtml(textContent));
        }

        // Null-checked because a total layout may have no warning icon.
        if (imageViewWarning != null)
            imageViewWarning.setVisibility(showWarning ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }

    public void setMaintenanceList(List<Maintenance> maintenanceList) {
        // An empty input leaves the list empty, with no total row.
        this.maintenanceListWithTotal = new ArrayList<>();
        // compute intermediate total per year
        int i, year = 0;
        double total = 0;
        Maintenance maintenance;
        // Walks from the last record to the first, adding up price per year. When the year changes
        // it appends a total row for the year just finished, and after index 0 it appends the last
        // year's total. Example: [A 2021 100, B 2021 50, C 2020 30] builds [C, total 2020 = 30, B,
        // A, total 2021 = 150].
        for (i=maintenanceList.size()-1; i>=0; --i) {
            maintenance = maintenanceList.get(i);
            // A year of 0 marks that no record has been read yet.
            if (year == 0) {
                year = DateHelper.getYear(maintenance.date);
            } else if (year != DateHelper.getYear(maintenance.date)) {
                this.maintenanceListWithTotal.add(new Maintenance(null, year+"", null, null, null, null, total, 0, null));
                year = DateHelper.getYear(maintenance.date);
                total = 0;
            }
            total +=  maintenance.price;
            this.maintenanceListWithTotal.add(maintenance);
            // if last item, add intermediate total only
            if (i - 1 < 0) {
                this.maintenanceListWithTotal.add(new Maintenance(null, year+"", null, null, null, null, total, 0, null));
            }
        }
        // Reversing restores the input order and puts each total above its year's records, giving
        // [total 2021 = 150, A, B, total 2020 = 30, C].
        Collections.reverse(this.maintenanceListWithTotal);

        this.notifyDataSetChanged();
    }
}
