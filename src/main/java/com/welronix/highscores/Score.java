/*
 * Holds one high-score entry: a player name, a point value and a time cut to whole seconds, and
 * saves or loads those three under the keys "name", "score" and "date" through the property-list
 * saver and loader. Equality and hashing use all three fields, so the same name and points in
 * different seconds stay distinct entries.
 */
package com.welronix.highscores;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Date;

public class Score implements PLSavable
{
    private String name;

    private long score;

    private Date date;

    /**
     * Creates an empty score, to be filled in by {@link #initWithStateLoader(PLStateLoader)}.
     */
    public Score()
    {
    }

    public Score(String name, long score)
    {
        this.name = name;
        this.score = score;
        this.date = new Date();
        // Integer division drops the milliseconds, e.g. 1234567 ms becomes 1234000, so this date
        // compares equal to one built from the same second by the seconds constructor.
        date.setTime(date.getTime() / 1000 * 1000); // Clear the milliseconds
    }

    public Score(String name, long score, long dateInSeconds)
    {
        this.name = name;
        this.score = score;
        // Seconds are scaled back to milliseconds, so the date carries no millisecond part.
        this.date = new Date(1000L * dateInSeconds);
    }

    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof Score)) return false;

        Score scoreObject = (Score) other;

        return score == scoreObject.score
                && date.equals(scoreObject.date)
                && name.equals(scoreObject.name);
    }

    public Date getDate()
    {
        return date;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the score
     */
    public long getScore()
    {
        return score;
    }

    public int hashCode()
    {
        // XOR of the high and low 32-bit halves folds the long score into an int; like equals,
        // this dereferences name and date, so both are expected to be set.
        return (int) (score >>> 32) ^ (int) score ^ name.hashCode() ^ date.hashCode();
    }

    @Override
    public void initWithStateLoader(PLStateLoader loader)
    {
        name = loader.getString("name");
        score = loader.getLong("score");
        date = loader.getDate("date");
    }
    
    @Override
    public void saveState(PLStateSaver saver)
    {
        saver.set("name", name);
        saver.set("score", score);
        saver.set("date", date);
    }

    /**
     * @param playerName the name to set
     */
    public void setName(String playerName)
    {
        this.name = playerName;
    }
}
