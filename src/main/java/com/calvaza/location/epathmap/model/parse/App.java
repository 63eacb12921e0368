package com.calvaza.location.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.calvaza.location.epathmap.utils.ParseClass;

/**
 * An app using the SDK; its projects relation holds the maps it may read.
 */
@ParseClassName(ParseClass.App)
public class App extends ParseObject {

    public ParseRelation<Project> getProjects() {
        return getRelation("projects");
    }
}
