package app.filelist.task;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The browser's folder sort (job 16): the sorter built from the sort dialog's choices orders a
 * folder's entries the way ReadFileList applies it.
 */
public class FileSorterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dirB, dirA, fileC, fileB, fileA;

    @Before
    public void setUp() throws IOException {
        dirB = tmp.newFolder("b_dir");
        dirA = tmp.newFolder("A_dir");
        fileC = file("c.txt", 300, 3000);
        fileB = file("B.zip", 100, 1000);
        fileA = file("a.jpg", 200, 2000);
    }

    private File file(String name, int size, long modified) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified * 1000);
        return f;
    }

    private List<String> sorted(FileSorter sorter) {
        File[] files = {fileC, dirB, fileA, dirA, fileB};
        sorter.sortFiles(files);
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void defaultOrderPutsFoldersFirstThenNamesIgnoringCase() {
        // sort type 36, as the browser builds it when nothing was chosen
        FileSorter sorter = FileSorter.createSorterWithAllOptions(32, true, true, true, false, false, false, false);
        assertEquals(List.of("A_dir", "b_dir", "a.jpg", "B.zip", "c.txt"), sorted(sorter));
    }

    @Test
    public void nameOrderDescendingAndNatural() throws IOException {
        FileSorter descending = FileSorter.createSorterWithAllOptions(32, true, true, false, false, false, false, false);
        assertEquals(List.of("b_dir", "A_dir", "c.txt", "B.zip", "a.jpg"), sorted(descending));

        File[] numbered = {file("file10.txt", 1, 1), file("file9.txt", 1, 1), file("file1.txt", 1, 1)};
        FileSorter.createSorterWithAllOptions(32, true, true, true, true, false, false, false).sortFiles(numbered);
        assertEquals("file1.txt", numbered[0].getName());
        assertEquals("file9.txt", numbered[1].getName());
        assertEquals("file10.txt", numbered[2].getName());
    }

    @Test
    public void dateSizeAndTypeOrders() {
        List<String> byDate = sorted(FileSorter.createSorterWithAllOptions(33, true, true, true, false, false, false, false));
        assertEquals(List.of("A_dir", "b_dir", "B.zip", "a.jpg", "c.txt"), byDate);
        List<String> bySize = sorted(FileSorter.createSorterWithAllOptions(34, true, true, true, false, false, false, false));
        assertEquals(List.of("B.zip", "a.jpg", "c.txt"), bySize.subList(2, 5));
        List<String> bySizeDescending = sorted(FileSorter.createSorterWithAllOptions(34, true, true, false, false, false, false, false));
        assertEquals(List.of("c.txt", "a.jpg", "B.zip"), bySizeDescending.subList(2, 5));
        List<String> byType = sorted(FileSorter.createSorterWithAllOptions(35, true, true, true, false, false, false, false));
        assertEquals(List.of("a.jpg", "c.txt", "B.zip"), byType.subList(2, 5));
    }

    @Test
    public void ascendingTypeOrderWithFolderNamesDescending() {
        // the sort dialog's type sort, ascending, with its folder-only sort on and set to descending
        List<String> foldersUp = sorted(FileSorter.createSorterWithAllOptions(35, true, true, true, false, true, false, false));
        assertEquals(List.of("b_dir", "A_dir", "a.jpg", "c.txt", "B.zip"), foldersUp);
        List<String> filesUp = sorted(FileSorter.createSorterWithAllOptions(35, true, false, true, false, true, false, false));
        assertEquals(List.of("a.jpg", "c.txt", "B.zip", "b_dir", "A_dir"), filesUp);
    }
}
