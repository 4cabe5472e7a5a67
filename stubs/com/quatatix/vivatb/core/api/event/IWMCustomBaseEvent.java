// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves.
package com.quatatix.vivatb.core.api.event;

public interface IWMCustomBaseEvent {
}
