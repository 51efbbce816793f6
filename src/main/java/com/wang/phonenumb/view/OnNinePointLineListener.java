package com.wang.phonenumb.view;

/**
 * Told when a drag on NinePointLineView ends.
 */
public interface OnNinePointLineListener {

	/**
	 * numb holds the joined points' indices, '0' to '8' row by row, in the order drawn.
	 */
	void onNinePointFinish(String numb);
}
