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

/**
 * Entry screen with three tiles: licence, insurance and city access, each opening its own
 * activity.
 */
public class DriverAssistantFragment extends Fragment {

  	private RelativeLayout bt1;
    private RelativeLayout bt2;
    private RelativeLayout bt3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.activity_driver_assistant, container, false);
    	
    	bt1 = (RelativeLayout) view.findViewById(R.id.license);
        bt2 = (RelativeLayout) view.findViewById(R.id.insurance);
        bt3 = (RelativeLayout) view.findViewById(R.id.access_to_city);
        
        // One listener serves all three tiles and tells them apart by view identity. A tile wired
        // to it without a matching branch does nothing on click.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == bt1)
                {	
                	Intent intent = new Intent();
					intent.setClass(getActivity(), LicenceActivity.class);
					startActivity(intent);
                }
                else if (v == bt2)
                {
                	Intent intent = new Intent();
					intent.setClass(getActivity(), InsuranceActivity.class);
					startActivity(intent);
                }
                else if (v == bt3)
                {	
                	Intent intent = new Intent();
					intent.setClass(getActivity(), AccessToCityActivity.class);
					startActivity(intent);
                }
            }
        };
        
        bt1.setOnClickListener(clickListener);
        bt2.setOnClickListener(clickListener);
        bt3.setOnClickListener(clickListener);
        
        return view;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * action_settings is consumed with no action. Every other item falls through to the default
     * handling.
     */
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
