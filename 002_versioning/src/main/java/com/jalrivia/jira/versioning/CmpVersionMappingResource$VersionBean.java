package com.jalrivia.jira.versioning;

import java.net.URI;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public class CmpVersionMappingResource$VersionBean {

    public URI self;
    public String id;
    public String name;
    public String description;
    public boolean archived;
    public boolean released;
    public String releaseDate;
    public String startDate;
    public String project;
}
