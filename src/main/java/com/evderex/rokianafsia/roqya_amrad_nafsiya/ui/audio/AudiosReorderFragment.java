/*
 * Shows the shared playlist as a vertical list whose rows can be dragged into a new order, and
 * goes back to the previous screen from either the back button or the system back press. The rows
 * come from the activity-scoped PlaybackViewModel: onViewCreated observes its playlist LiveData
 * and passes each published list to the adapter. An ItemTouchHelper built on ItemMoveCallback
 * turns drag gestures into moves on that same adapter.
 */
package com.evderex.rokianafsia.roqya_amrad_nafsiya.ui.audio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.AudioAdapter;

import databinding.FragmentAudiosReorderBinding;

import model.Audio;

import util.ItemMoveCallback;

import java.util.List;

public class AudiosReorderFragment extends Fragment implements View.OnClickListener {
    private FragmentAudiosReorderBinding binding;
    private AudioAdapter adapter;

    private void navigateUp() {
        Navigation.findNavController(requireView()).navigateUp();
    }

    private void submitList(List<Audio> audios) {
        adapter.setItems(audios);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentAudiosReorderBinding.inflate(inflater);
        binding.buttonBack.setOnClickListener(this);

        // The adapter must exist before the touch callback below is built, because that callback
        // wraps this adapter, and before submitList first runs from onViewCreated.
        adapter = new AudioAdapter(requireContext(), requireActivity());
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(adapter);

        // Drag and drop reordering of the list items
        ItemMoveCallback callback = new ItemMoveCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(binding.recyclerView);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Using requireActivity() as owner returns the same view-model instance the activity's
        // other screens use. getViewLifecycleOwner stops list updates once this view is destroyed.
        new ViewModelProvider(requireActivity())
                .get(PlaybackViewModel.class)
                .getPlaylists().observe(getViewLifecycleOwner(),
                        list -> submitList(list));
    }

    @Override
    public void onClick(View view) {
        if (view == binding.buttonBack) {
            navigateUp();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateUp();
            }
        };
        // With the fragment as lifecycle owner, the callback is active only while this fragment is
        // started and is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }
}
