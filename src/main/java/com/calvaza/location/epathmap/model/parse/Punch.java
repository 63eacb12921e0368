package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.calvaza.location.epathmap.utils.ParseClass;

/**
 * One reported position of a user in a project, saved by EpathClient.
 */
@ParseClassName(ParseClass.Punch)
public class Punch extends ParseObject {
}
