package org.sellatec.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the current clock of each CPU core from /sys/devices/system/cpu.
 */
public class CpuFreqReader {

    private static final File CPU_DIR = new File("/sys/devices/system/cpu");

    /**
     * One entry per core, in core order: its frequency as "1200 MHz", or an empty string when the
     * core is offline or reports none.
     */
    public static ArrayList<String> readCurrentFrequencies(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        String[] names = CPU_DIR.list();
        if (names == null) {
            return result;
        }
        ArrayList<Integer> cores = new ArrayList<Integer>();
        for (String name : names) {
            if (name.matches("cpu\\d+")) {
                cores.add(Integer.parseInt(name.substring(3)));
            }
        }
        Integer[] sorted = cores.toArray(new Integer[cores.size()]);
        Arrays.sort(sorted);
        for (Integer core : sorted) {
            result.add(readFrequency(new File(CPU_DIR, "cpu" + core + "/cpufreq/scaling_cur_freq")));
        }
        return result;
    }

    private static String readFrequency(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line == null || line.trim().length() == 0) {
                return "";
            }
            // The kernel reports kHz.
            return (Long.parseLong(line.trim()) / 1000) + " MHz";
        } catch (Exception e) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
