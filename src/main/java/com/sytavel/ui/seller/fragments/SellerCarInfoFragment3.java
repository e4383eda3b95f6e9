/*
 * A seller form step whose view holds four text fields for paint colour, paint finish, seat
 * material and seat colour. onCreateView inflates the layout and looks up the fields. The host
 * then calls checkValidation, which copies the four texts into the seller record kept by
 * DataContext. The views must be set up before checkValidation can save anything.
 */
package com.sytavel.ui.seller.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sytavel.R;
import com.sytavel.models.SellerInformation;
import com.sytavel.webservice.DataContext;

public class SellerCarInfoFragment3 extends Fragment {

	private View layout;
	EditText etCarPainting;
	EditText etCarPaintingShade;
	EditText etCarSeatType;
	EditText etCarSeatColor;

	/**
	 * The argument bundle stays empty, since the fragment reads no parameters.
	 */
	public static SellerCarInfoFragment3 newInstance() {
		Bundle args = new Bundle();
		SellerCarInfoFragment3 fragment = new SellerCarInfoFragment3();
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
			// attachToRoot is false because the fragment manager adds the returned view to the
			// container itself; if inflation throws, layout keeps its old value, null on first
			// use.
			layout = inflater.inflate(R.layout.content_seller_car_fragment_3, container, false);
			initUi();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout;
	}
	private void initUi() {
		try {
			// A view that is not an EditText throws ClassCastException here, and the fields after
			// it stay unset.
			etCarPainting = (EditText) layout.findViewById(R.id.etCarPainting);
			etCarPaintingShade = (EditText) layout.findViewById(R.id.etCarPaintingShade);
			etCarSeatType = (EditText) layout.findViewById(R.id.etCarSeatType);
			etCarSeatColor = (EditText) layout.findViewById(R.id.etCarSeatColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the fields in screen order and flags only the first empty one, giving it an error and
	 * focus. Returns true only once none is empty and the shared seller record is updated. A field
	 * that is still null is not treated as empty, but then nothing is saved and false is returned.
	 */
	public boolean checkValidation() {
		// Only the final else branch sets this, so any exception along the way gives false.
		boolean isValid = false;
		try {
			if(etCarPainting!=null && etCarPainting.getText().toString().length()==0){
				etCarPainting.requestFocus();
				etCarPainting.setError(getString(R.string.label_enter_color));
			}else if(etCarPaintingShade!=null && etCarPaintingShade.getText().toString().length()==0){
				etCarPaintingShade.setError(getString(R.string.label_shade_not_empty));
				etCarPaintingShade.requestFocus();
			}else if(etCarSeatType!=null && etCarSeatType.getText().toString().length()==0){
				etCarSeatType.setError(getString(R.string.label_enter_type_of_seat));
				etCarSeatType.requestFocus();
			}else if(etCarSeatColor!=null && etCarSeatColor.getText().toString().length()==0){
				etCarSeatColor.setError(getString(R.string.label_enter_color_of_seat));
				etCarSeatColor.requestFocus();
			}else{
				SellerInformation sellerInformation = new SellerInformation();
				// The new instance is thrown away and the shared record is edited in place; if
				// that record is null, the first setter throws and false is returned.
				sellerInformation = DataContext.getSellerInformation();
				sellerInformation.setPeinture_couleur(etCarPainting.getText().toString());
				sellerInformation.setPeinture_finition(etCarPaintingShade.getText().toString());
				sellerInformation.setSiege_matiere(etCarSeatType.getText().toString());
				sellerInformation.setSiege_couleur(etCarSeatColor.getText().toString());
				DataContext.setSellerInformation(sellerInformation);
				isValid = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;
	}
}
