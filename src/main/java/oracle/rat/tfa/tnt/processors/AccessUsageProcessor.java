package oracle.rat.tfa.tnt.processors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Source;
import oracle.rat.tfa.tnt.Summary;
import oracle.rat.tfa.tnt.recorders.DefaultStatsRecorder;
import oracle.rat.tfa.tnt.recorders.Recordable;
import oracle.rat.tfa.tnt.recorders.Recorder;
import oracle.rat.tfa.tnt.records.AccessRecord;
import oracle.rat.tfa.tnt.records.Record;
import oracle.rat.tfa.tnt.records.StatsRecord;
import oracle.rat.tfa.tnt.util.FormatUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

/**
 * This list shows which users are requesting pages by presentation
 * tier.
 * 
 * 
 *
 */
public class AccessUsageProcessor extends AccessMappedProcessor
    implements Recordable
{

    /**
     * Component name used when the request's first directory has no entry in pathMap.
     */
    public static final String OTHER_TOKEN = "unknown";
    public static final String USER_HEADER =
        "Requests----- User--------------------";
    public static final String USER_REQ_METRIC = "usr_http_req";

    private Recorder recorder;

    /**
     * A default parameter-less construction.
     */
    public AccessUsageProcessor()
    {
        this.recorder = new DefaultStatsRecorder();
    }
    
    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.recorders.Recordable#record
     */
    public void record(ArrayList parent, Date startDate, 
                       Date endDate, String metric, Properties config)
    {
        // Summary metrics
        recorder.init(config);

        // Sort user and time by component so the output is more readable.
        String[] componentNames = createSortedArrayOfComponents();

        // Emits one StatsRecord per component and user pair. The value is that user's request
        // count, stamped with endDate.
        for(int compNum = 0; compNum < componentNames.length; compNum++)
        {
            Summary[] sortedUsers =
                createSortedArrayOfUsers(componentNames, compNum);

            // write metrics for each user
            for(int userNum = 0; userNum < sortedUsers.length; userNum++)
            {
                String serviceString = MiscUtils.getGroupProperty(config, 
                    metric, "service",
                    CustomCounterRecordableProcessor.ERROR_MISSING_PROP);
                String userName = sortedUsers[userNum].getName();
                StatsRecord statsRecord = new StatsRecord(serviceString,
                    componentNames[compNum], null, USER_REQ_METRIC,
                    MiscUtils.getGroupProperty(config, 
                    metric, "host",
                    CustomCounterRecordableProcessor.ERROR_MISSING_PROP),
                    userName, null, new java.sql.Date(endDate.getTime()),
                    sortedUsers[userNum].getTotalCount());

                recorder.record(statsRecord);
            }
        }
        // finish is still called when nothing was counted, so the recorder always sees an init and
        // finish pair.
        recorder.finish(parent);
        return;
    }

    /**
     * Set the recorder to the supplied value.
     * @param recorder non-null recorder
     */
    public void setRecorder(Recorder recorder)
    {
        this.recorder = recorder;
    }

    /**
     * Get the current recorder.
     * @return the current recorder
     */
    public Recorder getRecorder()
    {
        return this.recorder;
    }

    /**
     * Count the request of a record by user and mapped component.
     */
    public void processValidRecord(Record logRecord, Source source)
    {
        // Throws ClassCastException for any record that is not an AccessRecord.
        AccessRecord logEntry = 
            (AccessRecord) logRecord;
        
        // Check to see if there is a user.  If not, we'll ignore.
        if(logEntry.getUser() != null)
        {
            String userName = logEntry.getUser();
            String firstDir = null; // category

            if("".equals(userName) || "-".equals(userName))
            {
                userName = "anonymous";
            }

            String requestURL = logEntry.getRequest();

            firstDir = StringUtils.get1stDirFromRequest(requestURL);

            // Requests with no first directory are not counted at all.
            if(firstDir != null)
            {
                // pathMap keys carry a leading slash; a first directory "em" is looked up as
                // "/em".
                String searchDir = "/" + firstDir;
                String target =
                    (String) this.pathMap.get(searchDir); 
                if(target == null)
                    target = OTHER_TOKEN;
                // Turn off case sensitivity for usernames.
                countUser(trimLowerName(userName), target.toLowerCase(),
                          logEntry.getRequest());
            }
        }

        return; // DONE, no more processing
    }

    /**
     * Increment the user count by the specified user and presentation
     * layer.
     * 
     * @param user non-null user name
     * @param component non-null presentation layer name
     */
    void countUser(String user, String component, String request)
    {
        // Here genericCounter holds component name mapped to a HashMap of user name to Integer
        // count, not plain counts.
        HashMap userMap = (HashMap) genericCounter.get(component);
        if(userMap == null)
        {
            userMap = new HashMap();
            genericCounter.put(component, userMap);
        }
        Logger.getLogger("oracle.rat.tfa.tnt.processors.AccessUsageProcessor").finer("First dir: " +
            component + " for user: " + user + " from " + request);
        // A user's first request stores 1; later requests replace the Integer with the count plus
        // one.
        if(userMap.containsKey(user))
        {
            int count = ((Integer) userMap.get(user)).intValue();
            count++;
            userMap.put(user, new Integer(count));
        }
        else
        {
            userMap.put(user, new Integer(1));
        }

        return;
    }

    /**
     * Generate the report.  If there is no input the processor has nothing
     * to report, it will still put out an "empty" report (with headings).
     * 
     * @param parent sink for the report output content, non-null
     */
    public void generateMessages(ArrayList parent)
    {
        String[] sortedComponents = createSortedArrayOfComponents();
        
        // Show summary counts for each component.
        
        parent.add(new PlainText(""));
        parent.add(new PlainText("Request summary (all requests " +
                                 "included regardless of http status)"));
        parent.add(new PlainText(""));
        parent.add(new PlainText("      Requests     User Count Component"));
        parent.add(new PlainText("-------------- -------------- -------------"));
        // The summary block comes before the per-component user lists.
        showRequestCountByComponent(sortedComponents, parent);
        showComponentsByUser(sortedComponents, parent);
    }

    /**
     * Add output showing total request counts for each type of component.
     * 
     * @param sortedComponents components sorted in preferred display order, non-null
     * @param parent the container for the summaries, non-null
     */
    private void showRequestCountByComponent(String[] sortedComponents,
                                             ArrayList parent)
    {
        for(int compCnt = 0; compCnt < sortedComponents.length; compCnt++)
        {
            // sortedComponents must come from genericCounter's keys. A name with no entry gives a
            // null userMap, and size() below would throw.
            HashMap userMap = (HashMap) 
                genericCounter.get(sortedComponents[compCnt]);
            Summary[] users = Summary.convertMapToArray(userMap, true);
            String nextReqCtString;
            int reqCount = 0;
            for(int userNum = 0; userNum < users.length; userNum++)
            {
                reqCount += users[userNum].getTotalCount();
            }
            // Width 14 matches the 14-dash column under the heading above.
            nextReqCtString =
                FormatUtils.getIndentedCommaInt(reqCount, 14) + " " +
                FormatUtils.getIndentedCommaInt(userMap.size(), 14) + " " +
                sortedComponents[compCnt];
            parent.add(new PlainText(nextReqCtString));
        }
        return;
    }

    
    /**
     * Add counts showing how many requests are made for each user,
     * broken down by component type.
     * 
     * @param sortedComponents comonent names sorted in preferred display
     *  order
     * @param parent the container for the summaries, non-null
     */
    private void showComponentsByUser(String[] sortedComponents,
                                      ArrayList parent)
    {
        for(int compCnt = 0; compCnt < sortedComponents.length; compCnt++)
        {
            addComponentHeading(parent, sortedComponents, compCnt);

            Summary[] sortedUsers =
                createSortedArrayOfUsers(sortedComponents, compCnt);
            // Show the output
            for(int userNum = 0; userNum < sortedUsers.length; userNum++)
            {
                String nextReqCtString =
                    FormatUtils.getIndentedCommaInt(sortedUsers[userNum]
                        .getTotalCount(), 14)
                        + " " + sortedUsers[userNum].getName();
                parent.add(new PlainText(nextReqCtString));
            }

        }
        return;
    }

    /**
     * Create an array of user counts could be used for reporting and/or
     * metric output.
     * 
     * @param sortedComponents component names sorted in preferred display
     *  order
     * @param componentIndex
     * @return an array of user summary objects
     */
    private Summary[] createSortedArrayOfUsers(String[] sortedComponents,
                                               int componentIndex)
    {
        // Same lookup rule as above: the component must be a key of genericCounter.
        HashMap userMap = (HashMap) genericCounter.get(
            sortedComponents[componentIndex]);
        Summary[] sortedUsers = Summary.convertMapToArray(userMap, true);
        // Order comes from Summary's natural ordering.
        Arrays.sort(sortedUsers);
        return sortedUsers;
    }

    /**
     * Add a heading for the specified component.
     * @param parent
     * @param sortedComponents
     * @param compCnt
     */
    private void addComponentHeading(ArrayList parent,
                                     String[] sortedComponents, int compCnt)
    {
        parent.add(new PlainText(""));
        parent.add(new PlainText("Component: " + sortedComponents[compCnt]));
        parent.add(new PlainText(""));
        parent.add(new PlainText(USER_HEADER));
    }

    /**
     * Create an array of presentation layer components in preferred
     * order (alphabetical).
     * @return an array of sorted names
     */
    private String[] createSortedArrayOfComponents()
    {
        // Every key of genericCounter must be a String, or the cast below throws
        // ClassCastException.
        String[] sortedComponents = new String[genericCounter.size()];
        int compCnt = 0;
        Iterator comps = genericCounter.keySet().iterator();

        while(comps.hasNext())
        {
            sortedComponents[compCnt] = (String) comps.next();
            compCnt++;
        }

        // Case-sensitive String order. countUser lowercases component names, so this is
        // alphabetical.
        Arrays.sort(sortedComponents);
        
        return sortedComponents;
    }
    
    /*
     * Return a String in lower case with no trailing @whatever and without leading
     * and trailing blanks.
     */
    private String trimLowerName(String username)
    {
        int index;
        
        if ((index = username.indexOf("@")) > -1)
            return username.substring(0, index).trim().toLowerCase();
        else
            return username.trim().toLowerCase();
    }
}
