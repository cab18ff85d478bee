/*
 * Exercises DataService against a fresh SQLCipher database under Robolectric, covering access
 * tokens, activity records, user profiles, system attributes, world clocks and saved filter lists.
 * Each test writes through DataService or its storage DAOs, then reads back through a DataService
 * getter or through raw SQL via firstString, which returns the first column of the first row.
 * setUp clears the static shared database handle before building DataService, so no rows carry
 * over between tests. It also fixes dayStart to local midnight of a chosen date, which gives the
 * step sums a known 24-hour window.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.data.query.ActivityQueries;
import app.data.query.UserProfileQueries;
import app.model.FilterType;
import app.model.NotificationCategory;

import com.hp.models.cloudservicemodel.AccessToken;
import com.hp.models.dtos.ActivityRecordDto;
import com.hp.models.dtos.UserProfileDto;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Uses a plain Application, so the app's own Application subclass does not run for these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataServiceTest {

    private Context context;
    private DataService dataService;
    /**
     * Epoch milliseconds of local midnight on the fixed test day. daySum sums steps from dayStart
     * through dayStart + 86399999.
     */
    private long dayStart;

    @Before
    public void setUp() {
        // The database handle is static; every test opens its own, empty database.
        DatabaseHelper.sharedDatabase = null;
        context = RuntimeEnvironment.getApplication();
        // Built only after the static handle is cleared, so it opens the new empty database.
        dataService = new DataService(context);
        Calendar cal = Calendar.getInstance();
        cal.set(2024, Calendar.MARCH, 5, 0, 0, 0);
        // Calendar.set leaves the milliseconds from the current time, so they are zeroed
        // separately. Without this, dayStart would be off by up to 999 ms.
        cal.set(Calendar.MILLISECOND, 0);
        dayStart = cal.getTimeInMillis();
    }

    @Test
    public void accessTokenIsStoredAndReadBackWhole() {
        dataService.storage.saveAccessToken(token("old", expiresIn(3600_000L)));
        // The expiry text is computed once and reused, so the assertion compares the same text and
        // not two formattings a second apart.
        String expires = expiresIn(3600_000L);
        AccessToken stored = token("tok", expires);
        stored.setAccountId("acc'1");
        stored.setIsAnon(1);
        // This second save follows one with token "old". The read below expects this token,
        // including an account id that contains a single quote.
        dataService.storage.saveAccessToken(stored);

        AccessToken read = dataService.getAccessToken();

        assertEquals("tok", read.getAccessToken());
        assertEquals("sec", read.getSecret());
        assertEquals(expires, read.getExpires());
        assertEquals("ref", read.getRefresh());
        assertEquals("acc'1", read.getAccountId());
        assertEquals(1, read.getIsAnon());
        // The token is non-empty and expires an hour from now.
        assertTrue(read.isValidToken());
    }

    @Test
    public void expiredOrEmptyTokenIsNotValid() {
        // The expiry is one minute in the past.
        dataService.storage.saveAccessToken(token("tok", expiresIn(-60_000L)));

        assertFalse(dataService.getAccessToken().isValidToken());
        // Empty token text fails even with an expiry an hour ahead.
        assertFalse(token("", expiresIn(3600_000L)).isValidToken());
        // An expiry that does not match sExpiresFormat reports invalid instead of throwing.
        assertFalse(token("tok", "not a date").isValidToken());
        assertFalse(AccessToken.isValidToken(null));
    }

    @Test
    public void activityRecordsGiveDaySumAndRecordsToUpload() {
        // Two records fall 1 h and 2 h after dayStart. The third falls exactly 24 h later, which
        // is the next midnight and outside the day window.
        assertTrue(dataService.insertActivityRecordWithStatus(record(dayStart + 3600_000L, 100)));
        assertTrue(dataService.insertActivityRecordWithStatus(record(dayStart + 7200_000L, 250)));
        assertTrue(dataService.insertActivityRecordWithStatus(record(dayStart + 86400_000L, 999)));

        // 100 + 250 = 350. The 999-step record at dayStart + 86400000 lies past the window end of
        // dayStart + 86399999.
        assertEquals(350, daySum());
        // The latest event time includes records outside the day, so it is the next-day record.
        assertEquals(dayStart + 86400_000L, dataService.getLatestActivityEventTime());
        assertEquals(3, toUpload().size());

        // The upload reply marks the first record as posted.
        ActivityRecordDto posted = record(dayStart + 3600_000L, 100);
        posted.setReference("r1");
        posted.setPostTime(5000);
        posted.setPosted(true);
        // This record has the same event time as the first one. The counts below show it replaces
        // that row: pending drops from 3 to 2 and the day sum stays 350.
        assertTrue(dataService.insertActivityRecord(posted));

        List<ActivityRecordDto> left = toUpload();
        assertEquals(2, left.size());
        // The remaining pending records come back with the 2 h record first.
        assertEquals(dayStart + 7200_000L, left.get(0).getEventTime());
        assertEquals(350, daySum());
    }

    @Test
    public void downloadedRecordsCountOnlyOnceTheDownloadFinishes() {
        dataService.insertActivityRecordWithStatus(record(dayStart + 3600_000L, 100));
        // Same time and steps as the local record, but flagged uploaded, posted and temp, the way
        // a download delivers records.
        ActivityRecordDto again = downloaded(dayStart + 3600_000L, 100);
        ActivityRecordDto other = downloaded(dayStart + 7200_000L, 50);
        assertTrue(dataService.insertActivityRecords(Arrays.asList(again, other)));
        // The sum is still 100. Temp rows do not count, so neither the repeat nor the new 50-step
        // record adds to it yet.
        assertEquals(100, daySum());

        // A launch drops what an unfinished download left, so finishing then keeps nothing.
        dataService.storage.activityRecordDao.clearRecord();
        // Nothing temp is left at this point, so the sum stays 100.
        dataService.storage.activityRecordDao.deleteTempJunk();
        assertEquals(100, daySum());

        // The same pair is downloaded again, and this time deleteTempJunk is what finishes the
        // download.
        dataService.insertActivityRecords(Arrays.asList(again, other));
        assertTrue(dataService.storage.activityRecordDao.deleteTempJunk());

        // 100 + 50 = 150. The repeat of the 100-step record does not double it.
        assertEquals(150, daySum());
        // Nothing is pending: the local record no longer counts once the posted downloaded copy is
        // kept.
        assertTrue(toUpload().isEmpty());
    }

    @Test
    public void userProfilesAreStoredAndSelected() {
        UserProfileDto profile = new UserProfileDto();
        profile.setEventTime(1000L);
        profile.setReference("ref");
        profile.setAccount("acc");
        profile.setDevice("dev");
        profile.setScope("PREFERENCES");
        profile.setKey("PREFERENCES_USER_SETTING");
        // The JSON value contains a single quote, which the lookup below must return unchanged.
        profile.setValue("{\"name\":\"it's\"}");
        profile.setDataType("application/json");
        // Stored with a timestamp and no post time, so it counts as pending upload.
        assertTrue(dataService.insertUserProfileWithTimestamp(profile));

        // The same DTO serves as the lookup key.
        List<UserProfileDto> found = dataService.getUserProfiles(profile);
        assertEquals(1, found.size());
        assertEquals("{\"name\":\"it's\"}", found.get(0).getValue());
        assertEquals("PREFERENCES_USER_SETTING", found.get(0).getKey());
        assertEquals(1, profilesToUpload().size());

        // The upload reply stores the posted profile in place of the pending one.
        profile.setPostTime(5000L);
        // Reinserting with post time 5000 replaces the row. One profile is still found, it carries
        // that post time, and none is pending.
        assertTrue(dataService.insertUserProfile(profile));
        assertEquals(Long.valueOf(5000L), dataService.getUserProfiles(profile).get(0).getPostTime());
        assertTrue(profilesToUpload().isEmpty());
    }

    @Test
    public void systemAttributesAndWorldClocksAreSavedAndRead() {
        // Raw SQL on the DAO's own database handle, with bound arguments, checks the table schema
        // directly.
        SQLiteDatabase attributes = dataService.storage.systemAttributeDao.database;
        attributes.execSQL("INSERT INTO system_attributes_table (system_attribute_id , system_attribute_value ) VALUES (? , ?);", new Object[]{"7", "v1"});
        attributes.execSQL("UPDATE system_attributes_table SET system_attribute_value = ? WHERE system_attribute_id = ?;", new Object[]{"v2", "7"});
        assertEquals("v2", firstString(attributes, "SELECT system_attribute_value FROM system_attributes_table WHERE system_attribute_id = 7"));
        assertTrue(dataService.deleteAllSystemAttributes());
        // firstString reads COUNT(*) as text, so an empty table gives "0".
        assertEquals("0", firstString(attributes, "SELECT COUNT(*) FROM system_attributes_table"));

        SQLiteDatabase clocks = dataService.storage.worldClockDao.database;
        clocks.execSQL("INSERT INTO world_clock_list (world_clock_id , world_clock_city , world_clock_state , world_clock_country , raw_offset , dst_offset , dst_start , dst_end ) VALUES (? , ? , ? , ? , ? , ? , ? , ?);",
                new Object[]{"1850147", "Tokyo", "", "Japan", 32400000, 0, 0L, 0L});
        Cursor cursor = clocks.rawQuery("SELECT * FROM world_clock_list", null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        // Positions 1 and 4 are read by index. This holds only if the table declares the city
        // second and the raw offset fifth.
        assertEquals("Tokyo", cursor.getString(1));
        assertEquals(32400000, cursor.getInt(4));
        cursor.close();
    }

    @Test
    public void categoryAndCalendarFiltersAreAddedAndRemoved() {
        dataService.recentFilterStore.addFilter(NotificationCategory.EMAIL.code);
        dataService.recentFilterStore.addFilter(NotificationCategory.SOCIAL.code);
        // Removing SOCIAL after adding it leaves only EMAIL. The same pattern leaves only 42 in
        // the calendar list.
        dataService.recentFilterStore.removeFilter(NotificationCategory.SOCIAL.code);
        dataService.recentFilterStore.save();
        dataService.favoriteListStore.addFilter(42);
        dataService.favoriteListStore.addFilter(7);
        dataService.favoriteListStore.removeFilter(7);
        dataService.favoriteListStore.save();

        // A second DataService on the same context reads what the two save calls stored.
        DataService reopened = new DataService(context);
        // Category filters come back as enum names and calendar ids come back as strings.
        assertEquals(Collections.singletonList("EMAIL"), reopened.getFilterList(FilterType.CATEGORY_FILTER.code));
        assertEquals(Collections.singletonList("42"), reopened.getFilterList(FilterType.CALENDAR_FILTER.code));
        // An unknown filter type code gives an empty list.
        assertTrue(reopened.getFilterList(9).isEmpty());
    }

    private static String expiresIn(long millis) {
        // Formats now plus millis with AccessToken's expiry pattern. A negative millis gives a
        // past expiry.
        return new SimpleDateFormat(AccessToken.sExpiresFormat).format(new Date(System.currentTimeMillis() + millis));
    }

    /**
     * Fixes the secret, refresh and account, so tests vary only the token text and the expiry.
     */
    private static AccessToken token(String value, String expires) {
        AccessToken token = new AccessToken();
        token.setToken(value);
        token.setSecret("sec");
        token.setExpires(expires);
        token.setRefresh("ref");
        token.setAccountId("acc");
        return token;
    }

    /**
     * A locally recorded activity sample. Upload, posted and temp flags are left at their
     * defaults.
     */
    private static ActivityRecordDto record(long time, long steps) {
        ActivityRecordDto record = new ActivityRecordDto();
        record.setEventTime(time);
        record.setStepCount(steps);
        record.setAccount("acc");
        record.setDevice("watch");
        return record;
    }

    /**
     * The state of a record fetched by a download that deleteTempJunk has not yet finished.
     */
    private static ActivityRecordDto downloaded(long time, long steps) {
        ActivityRecordDto record = record(time, steps);
        record.setUploaded(true);
        record.setPosted(true);
        record.setTemp(true);
        return record;
    }

    /**
     * Fills SUM_OF_STEPS_BY_DATE's two placeholders with the day's first and last millisecond and
     * parses the single text result.
     */
    private long daySum() {
        return Long.parseLong(firstString(dataService.storage.activityRecordDao.database,
                String.format(ActivityQueries.SUM_OF_STEPS_BY_DATE, dayStart, dayStart + 86400000L - 1)));
    }

    private List<ActivityRecordDto> toUpload() {
        // The tests rely on SELECT_ALL_RECORDS returning only records not yet posted.
        return dataService.storage.activityRecordDao.queryActivityRecords(ActivityQueries.SELECT_ALL_RECORDS);
    }

    private List<UserProfileDto> profilesToUpload() {
        // Both placeholders get 0. The tests read the result as the profiles still pending upload.
        return dataService.storage.userProfileDao.queryUserProfiles(String.format(UserProfileQueries.SELECT_ALL_PROFILES, 0, 0));
    }

    /**
     * Needs a query that returns at least one row, because moveToFirst's result is not checked
     * before reading column 0.
     */
    private static String firstString(SQLiteDatabase database, String query) {
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        String value = cursor.getString(0);
        cursor.close();
        return value;
    }
}
