/*
 * Plain stand-in for the engine's legacy container editor: it names the container it was opened
 * for; the container's settings are edited in the winNS screens.
 */
package com.caltania;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltania.container.Container;
import com.caltania.container.ContainerManager;

public class ContainerDetailFragment extends Fragment {
    /** The fragment manager recreates fragments through this constructor. */
    public ContainerDetailFragment() {}

    public ContainerDetailFragment(int containerId) {
        Bundle arguments = new Bundle();
        arguments.putInt("container_id", containerId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int containerId = getArguments() != null ? getArguments().getInt("container_id") : 0;
        Container found = new ContainerManager(requireContext()).getContainerById(containerId);
        TextView placeholder = new TextView(requireContext());
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Caltania 容器设置（占位）\n" + (found != null ? found.getName() : "容器 " + containerId + " 不存在"));
        return placeholder;
    }
}
