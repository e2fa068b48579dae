package com.calvodex.erp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds and updates the Calendar, ScheduleInfo, CREDENTIALS and DataSources rows of a schedule
 * from the Hashtable inputs of a schedule form.
 */
public class SchedulerUtil
{
	private static Logger logger = Logger.getLogger( "ERPLogger" );

	/**
	 * Creates and persists a new Calendar row for pScheduleID. scheduleType must be present, or
	 * the first comparison throws NullPointerException.
	 */
	public void populateCalendarTableValues( Long pScheduleID, String pTaskName, Hashtable pScheduleTypeInput ) throws Exception
	{
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - populateCalendarTableValues Method Begin..." );

		Persistence persistence = (Persistence)BeanUtil.lookup( "Persistence" );

		DataObject calendarDataObject = persistence.constructDataObject();

		Row calendarRow = new Row( "Calendar" );

		calendarRow.set( "SCHEDULE_ID", pScheduleID );
		calendarRow.set( "UNIT_OF_TIME", "seconds" );

		//Set the Calendar Row values based on the Schedule Type Input
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );

		if( scheduleType.equalsIgnoreCase( "Only Once" ) )
		{
			String scheduleDateOfMonth = (String)pScheduleTypeInput.get( "scheduleDateOfMonth" );
			String scheduleMonthOfYear = (String)pScheduleTypeInput.get( "scheduleMonthOfYear" );
			String scheduleYearOfDecade = (String)pScheduleTypeInput.get( "scheduleYearOfDecade" );

			// new Integer throws NumberFormatException on a missing or non-numeric value, so the
			// whole row is then not added.
			calendarRow.set( "DATE_OF_MONTH", new Integer( scheduleDateOfMonth ).intValue() );
			// The input month is 1-based but the stored month is 0-based, the same numbering
			// Calendar.MONTH gives in the Run Immediately branch, so "3" is stored as 2.
			calendarRow.set( "MONTH_OF_YEAR", new Integer( scheduleMonthOfYear ).intValue()-1 );
			calendarRow.set( "YEAR_OF_DECADE", new Integer( scheduleYearOfDecade ).intValue() );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			Calendar currentTime = Calendar.getInstance();

		 	// Seconds since midnight in the server's default zone, plus 5 so the one-off run falls
		 	// just after now. For 14:30:10 this gives 52210 + 5 = 52215.
		 	Long tempScheduleTime = new Long( currentTime.get( Calendar.HOUR_OF_DAY )*60*60+currentTime.get( Calendar.MINUTE )*60+currentTime.get( Calendar.SECOND )+5);

			calendarRow.set( "DATE_OF_MONTH", currentTime.get( Calendar.DATE ) );
			calendarRow.set( "MONTH_OF_YEAR", currentTime.get( Calendar.MONTH ) );
			calendarRow.set( "YEAR_OF_DECADE", currentTime.get( Calendar.YEAR ) );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
			calendarRow.set( "TIME_OF_DAY", tempScheduleTime );
			// The default zone is stored here because the time above was read in that zone, not in
			// the supplied timeZone.
			calendarRow.set( "TZ", TimeZone.getDefault().getID() );
		}
		else if( scheduleType.equalsIgnoreCase( "Repeat For Every N Days" ) )
		{
			String scheduleSkipFrequency = (String)pScheduleTypeInput.get( "scheduleSkipFrequency" );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			// Stored as N-1, so "every 3 days" is kept as a skip frequency of 2 and N of 1 gives
			// 0, the same as Daily.
			calendarRow.set( "SKIP_FREQUENCY", new Integer( scheduleSkipFrequency ).intValue()-1 );
		}
		else if( scheduleType.equalsIgnoreCase( "Daily" ) )
		{
			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Weekly" ) )
		{
			Integer weekOfMonth = new Integer( (String)pScheduleTypeInput.get( "weekOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Weekly" );
			calendarRow.set( "DAY_OF_WEEK", weekOfMonth );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Monthly" ) )
		{
			Integer dateOfMonth = new Integer( (String)pScheduleTypeInput.get( "dateOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", dateOfMonth );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Monthly" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}

		// Every type but Run Immediately takes its time and zone from the input. A schedule type
		// matching none of the branches above still gets these two fields, but no date or
		// frequency fields.
		if( !scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			String scheduleHours = (String)pScheduleTypeInput.get( "scheduleHours" );
			String scheduleMinutes = (String)pScheduleTypeInput.get( "scheduleMinutes" );

			// Whole hours and minutes in seconds, to match UNIT_OF_TIME "seconds"; seconds are
			// always 0. For 9:30 this gives 9*3600 + 30*60 = 34200.
			Long scheduleTime = new Long( new Integer( scheduleHours ).intValue()*60*60+new Integer( scheduleMinutes ).intValue()*60 );

			calendarRow.set( "TIME_OF_DAY", scheduleTime );
			calendarRow.set( "TZ", (String) pScheduleTypeInput.get( "timeZone" ) );
		}
		calendarDataObject.addRow( calendarRow );
		persistence.add(calendarDataObject);
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - populateCalendarTableValues Method End..." );
	}

	/**
	 * Changes to the Schedule row are made in pScheduleDO only and are not persisted here. The
	 * other tables are written straight to the database.
	 */
	public Row updateScheduleTaskValues( DataObject pScheduleDO, String pScheduleName, String pScheduleDescription, String pTaskName, Hashtable pScheduleTypeInput, Hashtable pGatherTaskInput ) throws Exception
	{
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateScheduleTaskValues Method Begin..." );

		Persistence persistence = (Persistence)BeanUtil.lookup( "Persistence" );

		Row scheduleRow = pScheduleDO.getRow( "Schedule" );

		Boolean credentialsChangedFlag = (Boolean)pGatherTaskInput.get( "credentialsChangedFlag" );
		Boolean defaultCredentialsUsedFlag = (Boolean)pGatherTaskInput.get( "defaultCredentialsUsedFlag" );

		//Update the Schedule Name and Description
		scheduleRow.set( "SCHEDULE_NAME", pScheduleName );
		scheduleRow.set( "DESCRIPTION", pScheduleDescription );
		pScheduleDO.updateRow( scheduleRow );

		//Update the Credentials Table
		Boolean runImmediatelyFlag = false;
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );
		if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			runImmediatelyFlag = true;
		}
		// Both flags are unboxed, so either key missing from pGatherTaskInput throws
		// NullPointerException.
		if( credentialsChangedFlag && defaultCredentialsUsedFlag )
		{	
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );
			DataObject credentialsDataObject = persistence.get( "CREDENTIALS", new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), scheduleCredentialRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ));
			Row credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get( "DEFAULT_CREDENTIALS_USED" );

			// Only a switch from the schedule's own credentials to the defaults does anything. If
			// the defaults are already in use, nothing is written, not even RUN_IMMEDIATELY_FLAG.
			if( !defaultCredentialsUsedDBFlag )
			{
				// Get the Organization Row of the schedule
				DataObject organizationsDataObject = persistence.get( "Organizations", new Criteria( Column.getColumn( "Organizations", "ORG_ID" ), scheduleCredentialRow.get( "ORG_ID" ), QueryConstants.EQUAL ));
				Row orgRow = organizationsDataObject.getFirstRow( "Organizations" );

				// Delete the existing user information

				persistence.delete( new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), credentialsRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ) );

				// Persist the default credentials for this schedule
				scheduleCredentialRow.set( "CREDENTIAL_ID", orgRow.get( "CREDENTIAL_ID" ) );
				// From here the schedule shares the organization's credential row instead of
				// owning one.
				scheduleCredentialRow.set( "DEFAULT_CREDENTIALS_USED", true );
				scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );
				scheduleCredentialObject.updateRow( scheduleCredentialRow );
				persistence.update( scheduleCredentialObject );
			}
		}
		else if( credentialsChangedFlag && !defaultCredentialsUsedFlag )
		{
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );
			DataObject credentialsDataObject = persistence.get( "CREDENTIALS", new Criteria( Column.getColumn( "CREDENTIALS", "CREDENTIAL_ID" ), scheduleCredentialRow.get( "CREDENTIAL_ID" ), QueryConstants.EQUAL ));
			Row credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );
			Boolean defaultCredentialsUsedDBFlag = (Boolean)scheduleCredentialRow.get( "DEFAULT_CREDENTIALS_USED" );

			// The schedule was using the organization's credentials, so a new row is made instead
			// of overwriting the shared one.
			if( defaultCredentialsUsedDBFlag )
			{		
				credentialsRow = new Row( "CREDENTIALS" );

				credentialsRow.set( "USER_NAME", (String) pGatherTaskInput.get( "userName" ) );
				// Only the encrypted form of the password is stored.
				credentialsRow.set( "PASSWORD", CommonUtil.getEncryptedString( (String) pGatherTaskInput.get( "password" ) ) );
				credentialsRow.set( "DOMAIN_NAME", (String) pGatherTaskInput.get( "domainName" ) );

				scheduleCredentialRow.set( "CREDENTIAL_ID", credentialsRow.get( "CREDENTIAL_ID" ) );

				scheduleCredentialRow.set( "DEFAULT_CREDENTIALS_USED", false );

				scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );

				DataObject newCredentialsDataObject = persistence.constructDataObject();

				newCredentialsDataObject.addRow( credentialsRow );
				// Added before ScheduleInfo is updated so the credential row exists before
				// ScheduleInfo points at it.
				persistence.add( newCredentialsDataObject );
				scheduleCredentialObject.updateRow( scheduleCredentialRow );
				persistence.update( scheduleCredentialObject );
			}
			else
			{
				//Updating the existing credential row.
				credentialsRow = credentialsDataObject.getRow( "CREDENTIALS" );

				// The schedule already owns this row, so it is overwritten in place and
				// RUN_IMMEDIATELY_FLAG is left as it was.
				credentialsRow.set( "USER_NAME", (String) pGatherTaskInput.get( "userName" ) );
				credentialsRow.set( "PASSWORD", CommonUtil.getEncryptedString( (String) pGatherTaskInput.get( "password" ) ) );
				credentialsRow.set( "DOMAIN_NAME", (String) pGatherTaskInput.get( "domainName" ) );

				credentialsDataObject.updateRow( credentialsRow );
				persistence.update( credentialsDataObject );
			}
		}
		else if( !credentialsChangedFlag && runImmediatelyFlag )
		{	
			DataObject scheduleCredentialObject = persistence.get( "ScheduleInfo", new Criteria( Column.getColumn( "ScheduleInfo", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));
			Row scheduleCredentialRow = scheduleCredentialObject.getRow( "ScheduleInfo" );

			scheduleCredentialRow.set( "RUN_IMMEDIATELY_FLAG", runImmediatelyFlag );
			scheduleCredentialObject.updateRow( scheduleCredentialRow );
			persistence.update( scheduleCredentialObject );
		}

		DataObject dataSourcesDataObject = persistence.get( "DataSources", new Criteria( Column.getColumn( "DataSources", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));

		// Only the first DataSources row is updated; if the schedule has none, none is created.
		if( dataSourcesDataObject.size( "DataSources" ) > 0 )
		{
			Row row = dataSourcesDataObject.getFirstRow( "DataSources" );
			row.set( "DATA_SOURCE_TYPE", (String) pGatherTaskInput.get( "dataSourceType" ) );
			row.set( "DATA_SOURCES", (String) pGatherTaskInput.get( "dataSources" ) );
			dataSourcesDataObject.updateRow( row );
			persistence.update( dataSourcesDataObject );
		}

		dataSourcesDataObject = persistence.get( "DataSources", new Criteria( Column.getColumn( "DataSources", "SCHEDULE_ID" ), scheduleRow.get( "SCHEDULE_ID" ), QueryConstants.EQUAL ));

		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateScheduleTaskValues Method End..." );

		return scheduleRow;
	}

	//Update Calendar table values
	public void updateCalendarTableValues( DataObject pScheduleDO, Long pScheduleID, String pTaskName, Hashtable pScheduleTypeInput ) throws Exception
	{
		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateCalendarTableValues Method Begin..." );

		// Requires pScheduleDO to already hold a Calendar row. The same mapping as
		// populateCalendarTableValues is applied to it, and the result stays in pScheduleDO for
		// the caller to persist.
		Row calendarRow = pScheduleDO.getRow( "Calendar" );

		calendarRow.set( "SCHEDULE_ID", pScheduleID );
		calendarRow.set( "UNIT_OF_TIME", "seconds" );

		//Set the Calendar Row values based on the Schedule Type Input
		String scheduleType = (String)pScheduleTypeInput.get( "scheduleType" );

		if( scheduleType.equalsIgnoreCase( "Only Once" ) )
		{
			String scheduleDateOfMonth = (String)pScheduleTypeInput.get( "scheduleDateOfMonth" );
			String scheduleMonthOfYear = (String)pScheduleTypeInput.get( "scheduleMonthOfYear" );
			String scheduleYearOfDecade = (String)pScheduleTypeInput.get( "scheduleYearOfDecade" );

			calendarRow.set( "DATE_OF_MONTH", new Integer( scheduleDateOfMonth ).intValue() );
			// The 1-based input month is stored 0-based, as in populateCalendarTableValues.
			calendarRow.set( "MONTH_OF_YEAR", new Integer( scheduleMonthOfYear ).intValue()-1 );
			calendarRow.set( "YEAR_OF_DECADE", new Integer( scheduleYearOfDecade ).intValue() );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			Calendar currentTime = Calendar.getInstance();

		 	// Now in seconds since midnight in the default zone, plus 5, as in
		 	// populateCalendarTableValues.
		 	Long tempScheduleTime = new Long( currentTime.get( Calendar.HOUR_OF_DAY )*60*60+currentTime.get( Calendar.MINUTE )*60+currentTime.get( Calendar.SECOND )+5);

			calendarRow.set( "DATE_OF_MONTH", currentTime.get( Calendar.DATE ) );
			calendarRow.set( "MONTH_OF_YEAR", currentTime.get( Calendar.MONTH ) );
			calendarRow.set( "YEAR_OF_DECADE", currentTime.get( Calendar.YEAR ) );
			calendarRow.set( "REPEAT_FREQUENCY", "None" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
			calendarRow.set( "TIME_OF_DAY", tempScheduleTime );
			calendarRow.set( "TZ", TimeZone.getDefault().getID() );
		}
		else if( scheduleType.equalsIgnoreCase( "Repeat For Every N Days" ) )
		{
			String scheduleSkipFrequency = (String)pScheduleTypeInput.get( "scheduleSkipFrequency" );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			// Stored as N-1, as in populateCalendarTableValues.
			calendarRow.set( "SKIP_FREQUENCY", new Integer( scheduleSkipFrequency ).intValue()-1 );
		}
		else if( scheduleType.equalsIgnoreCase( "Daily" ) )
		{
			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Daily" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Weekly" ) )
		{
			Integer weekOfMonth = new Integer( (String)pScheduleTypeInput.get( "weekOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", -1 );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Weekly" );
			calendarRow.set( "DAY_OF_WEEK", weekOfMonth );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}
		else if( scheduleType.equalsIgnoreCase( "Monthly" ) )
		{
			Integer dateOfMonth = new Integer( (String)pScheduleTypeInput.get( "dateOfMonth" ) );

			calendarRow.set( "DATE_OF_MONTH", dateOfMonth );
			calendarRow.set( "MONTH_OF_YEAR", -1 );
			calendarRow.set( "YEAR_OF_DECADE", -1 );
			calendarRow.set( "REPEAT_FREQUENCY", "Monthly" );
			calendarRow.set( "DAY_OF_WEEK", -1 );
			calendarRow.set( "SKIP_FREQUENCY", 0 );
		}

		if( !scheduleType.equalsIgnoreCase( "Run Immediately" ) )
		{
			String scheduleHours = (String)pScheduleTypeInput.get( "scheduleHours" );
			String scheduleMinutes = (String)pScheduleTypeInput.get( "scheduleMinutes" );

			Long scheduleTime = new Long( new Integer( scheduleHours ).intValue()*60*60+new Integer( scheduleMinutes ).intValue()*60 );

			calendarRow.set( "TIME_OF_DAY", scheduleTime );
			calendarRow.set( "TZ", (String) pScheduleTypeInput.get( "timeZone" ) );
		}

		pScheduleDO.updateRow( calendarRow );

		logger.log( Level.CONFIG, Thread.currentThread() + " Task - " + pTaskName + " - updateCalendarTableValues Method End..." );
	}

}
