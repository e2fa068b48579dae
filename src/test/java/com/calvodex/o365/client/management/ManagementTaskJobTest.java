package com.calvodex.o365.client.management;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.taskengine.internal.SchedulerImpl;
import com.calvodex.o365.client.filter.APIAuthorization;
import com.calvodex.o365.server.management.TaskUtils;
import com.calvodex.testutil.O365Call;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 47: the Office 365 management tasks are defined (task, operation, cmdlet), and starting one
 * (/o365/RestAPI/WC/Mgmt/Task?operation=startTask) is refused only by the product's rule: this product's integrated
 * module carries no MANAGEMENT services (O0000002).
 */
public class ManagementTaskJobTest {

	@Test
	public void definedTaskIsRefusedOnlyByTheProductsModules() throws Exception {
		Long taskId = SchedulerImpl.lng(SchedulerImpl.one("SELECT task_id FROM o365mgmttasks WHERE task_name = 'ENABLE_ARCHIVE'"));
		JSONObject task = TaskUtils.getTask(taskId);
		assertEquals(task.toString(), "identity", task.getString("OBJECT_IDENTIFIER_ATTRIB_NAME"));
		assertEquals(task.toString(), "com.calvodex.o365.server.management.handler.powershell.ExchangeOperationHandler",
				task.getJSONArray("OPERATION_DETAILS").getJSONObject(0).getString("OPERATION_HANDLER"));
		assertEquals(task.toString(), "o365.license.supported_product.not_supported", task.getString("lSTATUS"));

		Map<String, String> params = Map.of("operation", "startTask", "TASK_ID", taskId.toString());
		HttpServletRequest r = mock(HttpServletRequest.class);
		when(r.getRequestURI()).thenReturn("/o365/RestAPI/WC/Mgmt/Task");
		when(r.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
		when(r.getSession()).thenReturn(mock(HttpSession.class));
		AuthUtil.setUserCredential(O365Call.admin());
		try {
			new APIAuthorization().isAuthorized(r);
			throw new AssertionError("startTask was let through");
		} catch (Exception e) {
			assertEquals("O0000002", e.getMessage());
		} finally {
			AuthUtil.flushCredentials();
		}
	}
}
