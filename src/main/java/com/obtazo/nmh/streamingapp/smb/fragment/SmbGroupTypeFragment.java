/*
 * An SMB-specific subclass of GroupTypeFragment whose view creation passes the inflater, container
 * and saved state unchanged to the parent, adding nothing.
 */
package com.obtazo.nmh.streamingapp.smb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtazo.nmh.streamingapp.service.mediahome.GroupTypeFragment;

public class SmbGroupTypeFragment extends GroupTypeFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
