/*
 * Lists the services of the current vehicle from DataContext and lets the user toggle each one by
 * tapping it. The validate button is enabled only while at least one service is selected. The
 * selection lives on the Service objects inside the vehicle's own list.
 */
package com.sytavel.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.sytavel.R;
import com.sytavel.adapter.ServiceListAdapter;
import com.sytavel.models.Service;
import com.sytavel.webservice.DataContext;

import java.util.List;

public class ServiceListActivity extends BaseActivity {

    private ServiceListAdapter serviceListAdapter;
    private List<Service> serviceList;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);

        button = (Button) findViewById(R.id.buttonValidService);
        // This is the vehicle's own list object, so toggling selected here changes it there too.
        serviceList = DataContext.getCurrentVehicle().serviceList;

        serviceListAdapter = new ServiceListAdapter(this, serviceList);

        ListView listService = (ListView) findViewById(R.id.listViewService);

        listService.setAdapter(serviceListAdapter);

        listService.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                Service service = serviceList.get(pos);
                service.selected = !service.selected;
                serviceListAdapter.notifyDataSetChanged();

                // Selecting a service can enable the button at once. Deselecting one needs the
                // full rescan, because other services may still be selected.
                if (service.selected)
                    button.setEnabled(true);
                else
                    updateButton();
            }
        });

        // Sets the starting button state from any selections already on the list.
        updateButton();
    }

    public void back(View view) {
        finish();
    }

    /**
     * Opens AddMaintenanceActivity and closes this list.
     */
    public void addServices(View view) {
        startActivity(new Intent(this, AddMaintenanceActivity.class));
        finish();
    }

    /**
     * Enables the button when any service is selected; an empty list leaves it disabled.
     */
    public void updateButton() {
        boolean enabled = false;
        for (Service service : serviceList) {
            if (service.selected) {
                enabled = true;
                break;
            }
        }
        button.setEnabled(enabled);
    }
}
