package tiny.player.utils;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.player.models.Track;

public class CustomComparator implements Comparator<Track> {

    private String TAG = "COMPARATOR";

    @Override
    public int compare(Track o1, Track o2) {
        String firstName = o1.getFile().getName();
        String secondName = o2.getFile().getName();

        // For example, "03 Intro" against "10 Outro" compares 3 with 10, so the result is -1.
        return Long.compare(leadingNumber(firstName), leadingNumber(secondName));
    }


    // Leading track number of a file name; names without one sort last
    private long leadingNumber(String in) {
        Pattern pattern = Pattern.compile("^([0-9]+)(. _)?");
        Matcher matcher = pattern.matcher(in);

        if (matcher.find()) {
            return Long.parseLong(matcher.group(1));
        }
        // This sentinel puts names without a leading number after every numbered one.
        return Long.MAX_VALUE;
    }
}
