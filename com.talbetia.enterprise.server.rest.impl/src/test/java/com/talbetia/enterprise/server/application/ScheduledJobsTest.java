/*
 * Tests scheduled jobs over HTTP: schedules are created on workflows under
 * /v4/repository/<path>:scheduled-jobs, then read, changed, deleted and given permissions under
 * /v4/scheduled-jobs/<id>. Responses are handled as text, with a regex helper picking single
 * fields out of the JSON. Start times are built from the current UTC clock, so a schedule is due
 * within seconds, lies in the past, or stays an hour away. Tests that depend on the scheduler poll
 * with the inherited await until a condition on the response holds.
 */
package com.talbetia.enterprise.server.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Scheduled jobs through the started web application over HTTP.
 */
public class ScheduledJobsTest extends AbstractServerTest {

    /**
     * Allows every weekday, month and day of month, so only the start time and the delay decide
     * when a schedule is due; testCreateListChangeDelete narrows it into an impossible date.
     */
    private static final String ALL_DAYS = "\"filter\":{\"daysOfWeek\":[\"MONDAY\",\"TUESDAY\",\"WEDNESDAY\","
        + "\"THURSDAY\",\"FRIDAY\",\"SATURDAY\",\"SUNDAY\"],\"months\":[\"JANUARY\",\"FEBRUARY\",\"MARCH\",\"APRIL\","
        + "\"MAY\",\"JUNE\",\"JULY\",\"AUGUST\",\"SEPTEMBER\",\"OCTOBER\",\"NOVEMBER\",\"DECEMBER\"],\"days\":[1,2,3,"
        + "4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31]}";

    private static final String PASS = "org.knime.core.node.NodeModel";

    /**
     * Gives the UTC time the given number of seconds from now, cut to whole seconds in ISO-8601
     * form; at(-42) lies in the past and at(3600) an hour ahead.
     */
    private static String at(final long seconds) {
        return ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /**
     * Returns the first value found for the key anywhere in the text, nested or not, with an
     * opening quote skipped and stopping at a quote, comma or closing brace; in {"n":7,"s":"x"}
     * the key s yields x. An absent key gives null.
     */
    private static String value(final String json, final String name) {
        final Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Uploads a workflow of one node of each given model (none: a node without folder, which cannot load). */
    private static void upload(final String group, final String name, final String... models) throws Exception {
        // The group's status is ignored because one test uploads two workflows into the same
        // group, so the second call meets an existing group.
        send("PUT", "/v4/repository/" + group, ADMIN, null, null);
        // Path and content alternate, two entries per node plus two for the workflow file; models
        // {X, null} under name wf give wf/n0/node.xml and wf/n1/none, then the workflow file
        // listing nodes 0 and 1.
        final String[] entries = new String[2 * models.length + 2];
        final StringBuilder nodes = new StringBuilder();
        for (int i = 0; i < models.length; i++) {
            nodes.append("<node id=\"" + i + "\" folder=\"n" + i + "\"/>");
            // A null model writes its content under the name none instead of node.xml, so that
            // node folder has no node file and the workflow cannot load.
            entries[2 * i] = name + "/n" + i + "/" + (models[i] == null ? "none" : "node.xml");
            entries[2 * i + 1] = "<node name=\"n\" model=\"" + models[i] + "\"/>";
        }
        entries[2 * models.length] = name + "/workflow.knime";
        entries[2 * models.length + 1] = "<workflow>" + nodes + "</workflow>";
        assertEquals(201, send("PUT", "/v4/repository/" + group + "/" + name + ":data", ADMIN,
            "application/vnd.knime.workflow+zip", zip(entries)).statusCode());
    }

    /** Create, list, change, delete a schedule; it survives a restart; others' and invalid ones are refused. */
    @Test
    public void testCreateListChangeDelete() throws Exception {
        upload("s1", "wf", PASS);
        final HttpResponse<byte[]> created = sendJson("POST", "/v4/repository/s1/wf:scheduled-jobs", ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(3600) + "\",\"delay\":1,\"delayType\":\"MINUTES\"," + ALL_DAYS
                + "},\"discardAfterSuccessfulExec\":true}");
        assertEquals(text(created), 201, created.statusCode());
        final String id = value(text(created), "id");
        // discardAfterFailedExec was not sent and comes back false, and workflowPath is the
        // repository path without the /v4/repository prefix.
        assertEquals("false", value(text(created), "discardAfterFailedExec"));
        assertEquals("/s1/wf", value(text(created), "workflowPath"));
        // The new schedule is listed both on its workflow and in the global list.
        assertTrue(text(get("/v4/repository/s1/wf:scheduled-jobs", ADMIN)).contains(id));
        assertTrue(text(get("/v4/scheduled-jobs", ADMIN)).contains(id));

        // carol, an ordinary user, may read ADMIN's schedule but not delete or change it, nor
        // create a schedule on ADMIN's workflow.
        assertEquals(201, sendJson("POST", "/v4/admin/users", ADMIN,
            "{\"name\":\"carol\",\"password\":\"pw\",\"roles\":[\"users\"]}").statusCode());
        final String carol = basic("carol", "pw");
        assertEquals(200, get("/v4/scheduled-jobs/" + id, carol).statusCode());
        assertEquals(403, send("DELETE", "/v4/scheduled-jobs/" + id, carol, null, null).statusCode());
        assertEquals(403, sendJson("PUT", "/v4/scheduled-jobs/" + id, carol,
            "{\"schedule\":{\"startTime\":\"" + at(60) + "\"}}").statusCode());
        assertEquals(403, sendJson("POST", "/v4/repository/s1/wf:scheduled-jobs", carol,
            "{\"schedule\":{\"startTime\":\"" + at(60) + "\"}}").statusCode());
        // no 31st of February ever comes
        final String noDate =
            ALL_DAYS.replaceFirst("\\[\"JANUARY[^]]*]", "[\"FEBRUARY\"]").replaceFirst("\\[1,[^]]*]", "[31]");
        // The two regexes replace the month list with FEBRUARY alone and the day list with [31]
        // inside the shared filter.
        assertEquals(400, sendJson("POST", "/v4/repository/s1/wf:scheduled-jobs", ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(60) + "\",\"delay\":1,\"delayType\":\"DAYS\"," + noDate + "}}")
                .statusCode());
        assertEquals(404, get("/v4/scheduled-jobs/" + UUID.randomUUID(), ADMIN).statusCode());

        // The change disables the schedule, switches to a two-hour delay and adds a configuration.
        // The reads after restartServer must return these values, so they have to outlast a
        // restart.
        assertEquals(200, sendJson("PUT", "/v4/scheduled-jobs/" + id, ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(3600) + "\",\"delay\":2,\"delayType\":\"HOURS\",\"disabled\":true,"
                + ALL_DAYS + "},\"configuration\":{\"input\":1}}").statusCode());
        restartServer();
        final String changed = text(get("/v4/scheduled-jobs/" + id, ADMIN));
        assertEquals(changed, "HOURS", value(changed, "delayType"));
        assertTrue(changed, changed.contains("\"configuration\":{\"input\":1}"));
        assertEquals("true", value(changed, "disabled"));
        assertEquals(204, send("DELETE", "/v4/scheduled-jobs/" + id, ADMIN, null, null).statusCode());
        assertEquals(404, get("/v4/scheduled-jobs/" + id, ADMIN).statusCode());
    }

    /** Due schedules run their workflows (a single run ends the schedule); a failing one counts, moves on. */
    @Test
    public void testDueSchedulesRun() throws Exception {
        // good has a container input and a container output, while bad has one node without a node
        // file, so each run of bad fails.
        upload("s2", "good", "org.knime.core.node.dialog.ContainerInputNodeModel",
            "org.knime.core.node.dialog.ContainerOutputNodeModel");
        upload("s2", "bad", (String)null);
        final String config = "\"configuration\":{\"input\":{\"n\":7}}";
        // Without a delay the schedule runs once, about three seconds from now. Its job is named
        // kept and gets the configuration, while the second schedule's job is named gone and sets
        // discard.
        final String onceJson = text(sendJson("POST", "/v4/repository/s2/good:scheduled-jobs", ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(3) + "\"},\"targetName\":\"kept\"," + config + "}"));
        assertTrue(onceJson, onceJson.contains(config));
        final String once = value(onceJson, "id");
        assertEquals(201, sendJson("POST", "/v4/repository/s2/good:scheduled-jobs", ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(3) + "\"},\"targetName\":\"gone\",\"discard\":true}").statusCode());
        // a minute schedule started 42 s ago is next due in 18 s (never sooner than 11 s ahead)
        final String repeated = text(sendJson("POST", "/v4/repository/s2/bad:scheduled-jobs", ADMIN,
            "{\"schedule\":{\"startTime\":\"" + at(-42) + "\",\"delay\":1,\"delayType\":\"MINUTES\"," + ALL_DAYS
                + "}}"));
        // Polls until the failing schedule counts a failure, then expects exactly one and the next
        // execution one minute after the one reported at creation.
        final String now = text(await("/v4/scheduled-jobs/" + value(repeated, "id"),
            r -> !"0".equals(value(text(r), "numFailures"))));
        assertEquals(now, "1", value(now, "numFailures"));
        assertEquals(ZonedDateTime.parse(value(repeated, "nextScheduledExecution")).plusMinutes(1),
            ZonedDateTime.parse(value(now, "nextScheduledExecution")));
        // Waits until the kept job shows as executed by admin and the discarded one is absent. The
        // kept job must also name its schedule and carry the output {n:7} taken from the
        // configured input.
        final String kept = "\"name\":\"kept\",\"state\":\"EXECUTED\",\"owner\":\"admin\"";
        final String jobs = text(await("/v4/jobs", r -> text(r).contains(kept) && !text(r).contains("\"gone\"")));
        assertTrue(jobs, jobs.contains(kept) && !jobs.contains("\"gone\"")
            && jobs.contains("\"schedulerId\":\"" + once) && jobs.contains("{\"output\":{\"n\":7}}"));
        // After its single run the once schedule is removed, so polling ends on a 404.
        assertEquals(404, await("/v4/scheduled-jobs/" + once, r -> r.statusCode() == 404).statusCode());
    }

    /** A schedule's permissions are read and changed by its owner; another user may not change them. */
    @Test
    public void testSchedulePermissions() throws Exception {
        upload("s3", "wf", PASS);
        // The permissions path is built from the id of the schedule just created.
        final String perms = "/v4/scheduled-jobs/" + value(text(sendJson("POST", "/v4/repository/s3/wf:scheduled-jobs",
            ADMIN, "{\"schedule\":{\"startTime\":\"" + at(3600) + "\"}}")), "id") + ":permissions";
        final String dave = "{\"entity\":\"dave\",\"rights\":\"r--\"}";
        final String change = "{\"ownerPerms\":{\"entity\":\"admin\",\"rights\":\"rwx\"},\"inherit\":false,"
            + "\"userPerms\":[" + dave + "],\"worldPerms\":{\"entity\":\"<world>\",\"rights\":\"---\"}}";
        // dave is granted read in the user entries before dave exists as a user, and the stored
        // permissions list him. Once created, dave holds only read and cannot change them.
        assertEquals(200, sendJson("POST", perms, ADMIN, change).statusCode());
        assertTrue(text(get(perms, ADMIN)).contains(dave));
        assertEquals(201, sendJson("POST", "/v4/admin/users", ADMIN,
            "{\"name\":\"dave\",\"password\":\"pw\",\"roles\":[\"users\"]}").statusCode());
        assertEquals(403, sendJson("POST", perms, basic("dave", "pw"), change).statusCode());
    }

    /** A scheduled workflow moved over another scheduled one brings its schedules; the other's go with it. */
    @Test
    public void testMoveOverScheduledWorkflow() throws Exception {
        upload("s5", "a", PASS);
        upload("s5", "b", PASS);
        final String start = "{\"schedule\":{\"startTime\":\"" + at(3600) + "\"}}";
        final String a = value(text(sendJson("POST", "/v4/repository/s5/a:scheduled-jobs", ADMIN, start)), "id");
        final String b = value(text(sendJson("POST", "/v4/repository/s5/b:scheduled-jobs", ADMIN, start)), "id");
        // Moving a over b replaces b; b's path then lists a's schedule and no longer b's own.
        final HttpResponse<byte[]> moved =
            send("PUT", "/v4/repository/s5/b:data?from-repository=/s5/a&move=true", ADMIN, null, null);
        assertEquals(text(moved), 200, moved.statusCode());
        final String schedules = text(get("/v4/repository/s5/b:scheduled-jobs", ADMIN));
        assertTrue(schedules, schedules.contains(a) && !schedules.contains(b));
    }
}
