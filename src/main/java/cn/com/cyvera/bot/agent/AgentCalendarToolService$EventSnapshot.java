/*
 * Immutable value holder for one calendar event. It stores two ids, title, description and
 * location text, millisecond start and end values, a timezone string and an all-day flag. equals,
 * hashCode and toString are built from all nine fields in constructor order.
 */
package cn.com.cyvera.bot.agent;


public final class AgentCalendarToolService$EventSnapshot {
    public final boolean allDay;
    public final long calendarId;
    public final String description;
    public final long endMillis;
    public final long eventId;
    public final String location;
    public final long startMillis;
    public final String timezone;
    public final String title;

    /**
     * Stores each argument as given. equals and hashCode call methods on title, description,
     * location and timezone, so callers must pass non-null strings for those four.
     */
    public AgentCalendarToolService$EventSnapshot(long eventId, long calendarId, String title, String description, String location, long startMillis, long endMillis, String timezone, boolean allDay) {
        this.eventId = eventId;
        this.calendarId = calendarId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.timezone = timezone;
        this.allDay = allDay;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Two snapshots are equal only when all nine fields match. Strings compare by content; the
        // longs and the flag compare by value.
        return (obj instanceof AgentCalendarToolService$EventSnapshot) && this.eventId == ((AgentCalendarToolService$EventSnapshot) obj).eventId && this.calendarId == ((AgentCalendarToolService$EventSnapshot) obj).calendarId && this.title.equals(((AgentCalendarToolService$EventSnapshot) obj).title) && this.description.equals(((AgentCalendarToolService$EventSnapshot) obj).description) && this.location.equals(((AgentCalendarToolService$EventSnapshot) obj).location) && this.startMillis == ((AgentCalendarToolService$EventSnapshot) obj).startMillis && this.endMillis == ((AgentCalendarToolService$EventSnapshot) obj).endMillis && this.timezone.equals(((AgentCalendarToolService$EventSnapshot) obj).timezone) && this.allDay == ((AgentCalendarToolService$EventSnapshot) obj).allDay;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with a multiplier of 31: each step adds the next field's hash and
        // multiplies the total by 31, and allDay is added last without a multiply. Because
        // hashCode uses the same fields as equals, equal snapshots hash alike, but the same values
        // in swapped fields give a different hash.
        int hash = Long.hashCode(this.eventId) * 31;
        hash = (((Long.hashCode(this.calendarId) + hash) * 31 + this.title.hashCode()) * 31 + this.description.hashCode()) * 31;
        hash = (this.location.hashCode() + hash) * 31;
        hash = (Long.hashCode(this.startMillis) + hash) * 31;
        hash = ((Long.hashCode(this.endMillis) + hash) * 31 + this.timezone.hashCode()) * 31;
        return Boolean.hashCode(this.allDay) + hash;
    }

    @Override
    public final String toString() {
        // Output has the form EventSnapshot(eventId=..., ..., allDay=...), with fields in
        // constructor order and strings printed without quotes.
        StringBuilder sb = new StringBuilder("EventSnapshot(eventId=");
        sb.append(this.eventId);
        sb.append(", calendarId=");
        sb.append(this.calendarId);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", description=").append(this.description).append(", location=").append(this.location);
        sb.append(", startMillis=").append(this.startMillis).append(", endMillis=");
        sb.append(this.endMillis);
        sb.append(", timezone=");
        sb.append(this.timezone);
        sb.append(", allDay=");
        sb.append(this.allDay);
        sb.append(")");
        return sb.toString();
    }
}
