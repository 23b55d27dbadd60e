// Stand-in for the OSWorkflow API: declares only the members this plug-in calls (see README, "Stand-ins").
package com.opensymphony.workflow;

import java.util.*;

public class InvalidInputException extends RuntimeException {
    public InvalidInputException() { }
    public InvalidInputException(String message) { super(message); }
    public InvalidInputException(Object message) { super(String.valueOf(message)); }
}
