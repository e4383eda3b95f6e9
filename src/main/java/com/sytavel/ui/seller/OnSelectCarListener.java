/*
 * Callback that passes the position of the item the user selected.
 */
package com.sytavel.ui.seller;

public interface OnSelectCarListener {
    void onItemSelected(int position);
}
