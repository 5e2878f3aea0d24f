/*
 * Adds a registrations list of events beside the paged data, which stays null when the reply omits
 * it.
 */
package com.meldenex.common.api.v2.model;

import com.meldenex.common.model.v2.Event;

import java.util.List;

public class EventsListResponse extends BaseListResponse<Event> {

  private List<Event> registrations;

  public List<Event> getRegistrations() {
    return registrations;
  }
}
