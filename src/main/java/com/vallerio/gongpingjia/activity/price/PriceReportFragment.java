/*
 * A Fragment subclass with no views or lifecycle code; its nested listener interface declares no
 * methods, so implementing it requires nothing.
 */
package com.vallerio.gongpingjia.activity.price;

import android.support.v4.app.Fragment;

/**
 * Holds only the callback interface that PriceActivity implements; PriceActivity shows no report
 * page of its own (its current fragment is fixed to the valuation page).
 */
public class PriceReportFragment extends Fragment {

	public interface OnFragmentInteractionListener {
	}
}
