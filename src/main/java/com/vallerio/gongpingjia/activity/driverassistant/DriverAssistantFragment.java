/*
 * Fragment for the driver-assistant menu. It inflates three entry rows and opens the licence,
 * insurance or city-access screen when one of them is tapped. A single shared listener serves all
 * three rows and picks the target by comparing the clicked view with the stored row fields. Those
 * fields are assigned before the listener is attached, so they are set by the time a click
 * arrives. The options handler consumes the settings item and passes any other item to the
 * superclass.
 */
package com.vallerio.gongpingjia.activity.driverassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallerio.gongpingjia.R;

public class DriverAssistantFragment extends Fragment {

  	private RelativeLayout licenceLayout;
    private RelativeLayout insuranceLayout;
    private RelativeLayout accessToCityLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.activity_driver_assistant, container, false);
    	
    	licenceLayout = (RelativeLayout) view.findViewById(R.id.license);
        insuranceLayout = (RelativeLayout) view.findViewById(R.id.insurance);
        accessToCityLayout = (RelativeLayout) view.findViewById(R.id.access_to_city);
        
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reference comparison works because the listener is attached only to these three
                // rows. A click from any other view would match no branch and do nothing.
                if (v == licenceLayout)
                {	
                	Intent intent = new Intent();
					intent.setClass(getActivity(), LicenceActivity.class);
					startActivity(intent);
                }
                else if (v == insuranceLayout)
                {
                	Intent intent = new Intent();
					intent.setClass(getActivity(), InsuranceActivity.class);
					startActivity(intent);
                }
                else if (v == accessToCityLayout)
                {	
                	Intent intent = new Intent();
					intent.setClass(getActivity(), AccessToCityActivity.class);
					startActivity(intent);
                }
            }
        };
        
        // The same listener instance is attached to all three rows.
        licenceLayout.setOnClickListener(clickListener);
        insuranceLayout.setOnClickListener(clickListener);
        accessToCityLayout.setOnClickListener(clickListener);
        
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
