package io.evrebex.agent.thirdparty.util.time;

import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Interface for date parsing.
 */
public interface DateParser {

    /**
     * Parse a formatted date string according to the format.  Updates the Calendar with parsed fields.
     *
     * @param source The text to parse.
     * @param pos On input, the position in the source to start parsing, on output, updated position.
     * @param calendar The calendar into which to set parsed fields.
     * @return true, if source has been parsed; otherwise false
     */
    boolean parse(String source, ParsePosition pos, Calendar calendar);

    /**
     * Parses a formatted date string according to the format.
     *
     * @param source
     *            The text to parse.
     * @param pos
     *            On input, the position in the source to start parsing, on
     *            output, updated position.
     * @return the parsed Date
     */
    Date parse(String source, ParsePosition pos);

    /**
     * Parse a formatted date string according to the format.
     *
     * @param source
     *            The text to parse.
     * @param pos
     *            On input, the position in the source to start parsing, on
     *            output, updated position.
     * @return the parsed object
     * @see java.text.Format#parseObject(String, ParsePosition)
     */
    Object parseObject(String source, ParsePosition pos);

    /**
     * Parses a {@code String} input to produce a date object.
     *
     * @param source A {@code String} whose beginning should be parsed.
     * @return the parsed object
     * @throws ParseException
     *             If the specified string cannot be parsed.
     * @see java.text.Format#parseObject(String)
     * @see #parse(String)
     */
    Object parseObject(String source) throws ParseException;

    /**
     * Parses a {@code String} input to produce a {@code Date}.
     *
     * @param source A {@code String} whose beginning should be parsed.
     * @return A {@code Date} parsed from the string.
     * @throws ParseException
     *             If the specified string cannot be parsed.
     */
    Date parse(String source) throws ParseException;
    /**
     * Get the pattern used by this parser.
     *
     * @return the pattern, {@link java.text.SimpleDateFormat} compatible.
     */
    String getPattern();

    /**
     * Gets the time zone.
     *
     * @return The time zone used by this parser.
     */
    TimeZone getTimeZone();

    /**
     * Gets the locale.
     *
     * @return The locale used by this parser.
     */
    Locale getLocale();
}
