package app.pribeno;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import app.transfer.ReceivedFile;

import org.test.flashtest.util.FileIntentUtils;

/**
 * The Wi-Fi transfer client's received files: one row per file with its progress; a finished
 * file opens on tap.
 */
public class ReceivedTransfersFragment extends ListFragment implements TransferListener {
	private final ArrayList<ReceivedFile> files = new ArrayList<ReceivedFile>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		refresh();
	}

	@Override
	public void addTransfer(ReceivedFile file) {
		files.add(file);
		refresh();
	}

	/** Redraws the rows; progress changes in place on the ReceivedFile objects. */
	public void refresh() {
		if (adapter == null) {
			return;
		}
		adapter.clear();
		for (ReceivedFile f : files) {
			adapter.add(f.file.getName() + " (" + f.progress + "%)");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ReceivedFile f = files.get(position);
		if (f.isOpenable && f.progress >= 100 && f.file.exists()) {
			FileIntentUtils.openFile(requireActivity(), f.file, false);
		}
	}
}
