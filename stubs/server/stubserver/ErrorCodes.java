// TMS backend stand-in: the error-code lookup (makes, models, error codes); it needs no login.
package stubserver;

import static stubserver.StubServer.*;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

class ErrorCodes {

	static void register() {
		soap("GetTerminalMakesForErrorCodeLookup", false, c -> {
			List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
			for (JsonObject m : records(c, "errorCodeMakes", m -> true))
				rows.add(row("MakeID", m.get("MakeID"), "MakeName", m.get("MakeName")));
			return List.of(new Table("Makes", rows));
		});
		soap("GetTerminalModelsForErrorCodeLookup", false, c -> {
			List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
			for (JsonObject m : records(c, "errorCodeModels", m -> str(m, "MakeID").equals(c.param("terminalMakeID"))))
				rows.add(row("modelID", m.get("ModelID"), "ModelName", m.get("ModelName")));
			return List.of(new Table("Models", rows));
		});
		soap("GetTerminalErrorCodeDetailsPaged", false, ErrorCodes::codes);
	}

	/** A page of the model's error codes that start with the errorCode filter. */
	private static List<Table> codes(Call c) throws Exception {
		JsonObject model = c.server.find("errorCodeModels", "ModelID", c.param("modelID"));
		if (model == null || !str(model, "MakeID").equals(c.param("makeID")))
			throw new Exception("No model " + c.param("modelID") + " of make " + c.param("makeID"));
		List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
		for (JsonObject e : page(c, records(c, "errorCodes", e -> str(e, "ModelID").equals(c.param("modelID"))
				&& str(e, "ErrorCode").toUpperCase().startsWith(c.param("errorCode").trim().toUpperCase()))))
			rows.add(row("ErrorCode", e.get("ErrorCode"), "Error", e.get("Error"), "Solution", e.get("Solution")));
		return List.of(new Table("ErrorDesc", rows));
	}
}
