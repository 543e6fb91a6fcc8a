/*
 * A serializable joke record; Lombok generates accessors, equals, hashCode, toString and empty and
 * all-field constructors.
 */
package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Joke implements Serializable {
    private String title;
    private String text;
    private String attribution;
    String attributionMarkup;
    private String attributionURL;
}
