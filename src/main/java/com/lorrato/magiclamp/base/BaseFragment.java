/*
 * Gives fragments an empty onClick, so subclasses override only the clicks they handle.
 */
package com.lorrato.magiclamp.base;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {

	}
}
