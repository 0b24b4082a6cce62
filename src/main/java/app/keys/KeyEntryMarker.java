package app.keys;

import checks.BaseCheck;

public interface KeyEntryMarker extends BaseCheck {
}
