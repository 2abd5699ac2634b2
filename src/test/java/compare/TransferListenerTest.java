package compare;

import static org.junit.Assert.assertEquals;

import compare.folder.FileEntry;
import compareoptions.FilterOptions;
import compareoptions.FilterParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The folder compare's options drop hidden files and the files its filter refuses before comparing. */
public class TransferListenerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CompareNode node(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        FileEntry e = new FileEntry();
        e.setFile(f, tmp.getRoot().getAbsolutePath());
        return new CompareNode(e, false, 0, 0);
    }

    private static ArrayList<String> names(ArrayList items) {
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : items) {
            names.add(((CompareNode) o).getName());
        }
        return names;
    }

    @Test
    public void hiddenFilesAndRefusedFilesLeaveBothListings() throws Exception {
        ArrayList left = new ArrayList(Arrays.asList(node(".hidden", 1), node("a.txt", 10), node("b.TXT", 5000)));
        ArrayList right = new ArrayList(Arrays.asList(node("c.jpg", 10), node("d.txt", 100)));
        FilterOptions options = new FilterOptions();
        FilterParams filter = new FilterParams();
        filter.setNames(new ArrayList<String>(Arrays.asList("*.txt")));
        filter.setSizeRange(-1, 1000);

        new TransferListener(left, right, options, filter).compute();
        assertEquals(Arrays.asList("a.txt", "b.TXT"), names(left));
        assertEquals(Arrays.asList("c.jpg", "d.txt"), names(right));

        filter.setUseFilter(true);
        new TransferListener(left, right, options, filter).compute();
        assertEquals(Arrays.asList("a.txt"), names(left));
        assertEquals(Arrays.asList("d.txt"), names(right));
    }
}
