/*
 * Exercises the library's collections and utilities through the behavior a caller sees, including
 * their error cases. The Timer tests wait on latches with five-second limits, so a task that never
 * runs fails the test instead of hanging it.
 */
package collections;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.PermissionCollection;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;

/** The library's collections and utilities that go into the stand-in. */
class CollectionsTest {

    @Test
    void vectorGrowsAndItsSubListWritesThrough() {
        Vector<Integer> v = new Vector<>(2, 3);
        for (int i = 0; i < 10; i++) v.add(i);
        // Capacity starts at 2 and grows by the fixed increment 3: to 5, then 8, then 11 once the
        // ninth element arrives.
        assertEquals(11, v.capacity());
        List<Integer> sub = v.subList(2, 5);
        sub.set(0, 99);
        // After set made v[2] 99, removing sublist index 1 removes v[3], the value 3.
        sub.remove(1);
        assertEquals(Arrays.asList(0, 1, 99, 4, 5, 6, 7, 8, 9), v);
        v.add(10);
        // The direct add changes the vector's structure behind the sublist, so the sublist refuses
        // further use.
        assertThrows(ConcurrentModificationException.class, () -> sub.get(0));
        assertThrows(IllegalArgumentException.class, () -> v.subList(5, 2));
        assertThrows(IllegalArgumentException.class, () -> new Vector<>(-1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> v.get(10));
    }

    @Test
    void stackAndPriorityQueueKeepTheirOrder() {
        Stack<String> s = new Stack<>();
        s.push("a"); s.push("b"); s.push("c");
        assertEquals("c", s.pop());
        // search counts from the top starting at 1: after c is popped, b is 1 and a is 2.
        assertEquals(2, s.search("a"));
        assertThrows(EmptyStackException.class, () -> new Stack<>().pop());

        PriorityQueue<Integer> q = new PriorityQueue<>(Arrays.asList(5, 1, 4, 2, 3));
        StringBuilder out = new StringBuilder();
        while (!q.isEmpty()) out.append(q.poll());
        assertEquals("12345", out.toString());
        PriorityQueue<String> rev = new PriorityQueue<>(4, Comparator.reverseOrder());
        rev.addAll(Arrays.asList("b", "d", "a", "c"));
        // Copying the queue keeps its reverse comparator, and the SortedSet constructor below
        // keeps the set's, so d is the head both times.
        assertEquals("d", new PriorityQueue<>(rev).peek());
        TreeSet<String> sorted = new TreeSet<>(Comparator.reverseOrder());
        sorted.addAll(rev);
        assertEquals("d", new PriorityQueue<>((SortedSet<String>) sorted).peek());
        assertThrows(IllegalArgumentException.class, () -> new PriorityQueue<Integer>(0));
        assertThrows(NullPointerException.class, () -> new PriorityQueue<Integer>().offer(null));
    }

    @Test
    void copyOnWriteListIteratesASnapshot() {
        CopyOnWriteArrayList<String> l = new CopyOnWriteArrayList<>(new String[] {"x", "y"});
        // The iterator works on the array as it stood when the iterator was made, so the later add
        // of z is not seen.
        Iterator<String> it = l.iterator();
        l.add("z");
        assertFalse(l.addIfAbsent("x"));
        StringBuilder seen = new StringBuilder();
        while (it.hasNext()) seen.append(it.next());
        assertEquals("xy", seen.toString());
        assertEquals(Arrays.asList("y", "z"), l.subList(1, 3));
        assertThrows(UnsupportedOperationException.class, () -> l.iterator().remove());
        assertThrows(IndexOutOfBoundsException.class, () -> l.get(-1));
    }

    @Test
    void tokenizerUuidCurrencyPermissionAndBundle() throws Exception {
        // With returnDelims true, each delimiter comes back as its own token.
        StringTokenizer st = new StringTokenizer("a=1;b=2", "=;", true);
        List<String> toks = new ArrayList<>();
        while (st.hasMoreTokens()) toks.add(st.nextToken());
        assertEquals(Arrays.asList("a", "=", "1", ";", "b", "=", "2"), toks);
        assertThrows(NoSuchElementException.class, () -> new StringTokenizer("").nextToken());

        UUID u = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");
        assertEquals("123e4567-e89b-12d3-a456-426614174000", u.toString());
        // The version is read from the UUID's bits: 1 for the given string, 3 for a name-based
        // UUID, 4 for a random one; timestamp needs version 1.
        assertEquals(1, u.version());
        assertEquals(3, UUID.nameUUIDFromBytes("x".getBytes()).version());
        assertEquals(4, UUID.randomUUID().version());
        assertThrows(IllegalArgumentException.class, () -> UUID.fromString("nope"));
        assertThrows(UnsupportedOperationException.class, () -> UUID.randomUUID().timestamp());

        assertEquals("JPY", Currency.getInstance(Locale.JAPAN).getCurrencyCode());
        assertEquals(0, Currency.getInstance("JPY").getDefaultFractionDigits());
        assertThrows(IllegalArgumentException.class, () -> Currency.getInstance("XYZ"));

        PropertyPermission all = new PropertyPermission("java.*", "write,read");
        // Actions are listed in a fixed order, whatever order they were given in.
        assertEquals("read,write", all.getActions());
        assertTrue(all.implies(new PropertyPermission("java.home", "read")));
        // Implication runs one way: one property with read does not cover a wildcard with read and
        // write.
        assertFalse(new PropertyPermission("java.home", "read").implies(all));
        PermissionCollection pc = all.newPermissionCollection();
        pc.add(all);
        assertTrue(pc.implies(new PropertyPermission("java.version", "write")));
        assertThrows(IllegalArgumentException.class, () -> new PropertyPermission("x", "execute"));

        PropertyResourceBundle b = new PropertyResourceBundle(new ByteArrayInputStream("greeting=hello\\u0021\nname = world\n".getBytes()));
        assertEquals("hello! world", b.getString("greeting") + " " + b.getString("name"));
        assertThrows(MissingResourceException.class, () -> b.getString("nope"));
    }

    @Test
    void timerRunsOneShotAndRepeatingTasks() throws Exception {
        Timer t = new Timer("ticker");
        CountDownLatch rep = new CountDownLatch(3), once = new CountDownLatch(1);
        TimerTask r = new TimerTask() { public void run() { rep.countDown(); } };
        t.schedule(new TimerTask() { public void run() { once.countDown(); } }, 50);
        t.scheduleAtFixedRate(r, 0, 20);
        assertTrue(once.await(5, TimeUnit.SECONDS) && rep.await(5, TimeUnit.SECONDS));
        assertTrue(r.cancel());
        // A canceled task can't be scheduled again, and a negative delay is rejected.
        assertThrows(IllegalStateException.class, () -> t.schedule(r, 10));
        assertThrows(IllegalArgumentException.class, () -> t.schedule(new TimerTask() { public void run() {} }, -1));
        t.cancel();
        assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 10));
    }

    @Test
    void subListsCountFromTheirStartAndQueueIteratorsSeeAll() {
        Vector<Integer> v = new Vector<>(Arrays.asList(0, 1, 2, 3, 4));
        List<Integer> sub = v.subList(2, 4);
        // Clearing the sublist removes v[2] and v[3]; the add then lands at the sublist's end,
        // which is index 2 of v.
        sub.clear();
        sub.add(9);
        assertEquals(Arrays.asList(0, 1, 9, 4), v);
        // indexOf on a sublist counts from the sublist's start, so c, at index 2 in the list, is
        // at 0.
        assertEquals(0, new CopyOnWriteArrayList<>(new String[] {"a", "b", "c", "d"}).subList(2, 4).indexOf("c"));

        PriorityQueue<Integer> q = new PriorityQueue<>();
        for (int i : new int[] {1, 10, 2, 11, 12, 3, 4}) q.add(i);
        List<Integer> seen = new ArrayList<>();
        for (Iterator<Integer> it = q.iterator(); it.hasNext();) {
            seen.add(it.next());
            // In a binary heap built by these adds, the array is 1, 10, 2, 11, 12, 3, 4. Removing
            // 11 at index 3 moves the last element 4 there, and 4 then sifts up past 10 to index
            // 1, behind the cursor, yet the iterator must still hand it out.
            if (seen.get(seen.size() - 1) == 11) it.remove();
        }
        Collections.sort(seen);
        assertEquals(Arrays.asList(1, 2, 3, 4, 10, 11, 12), seen);
    }

    @Test
    void timerRunsTasksAfterAPurgeAndRefusesRepeatsOnceCanceled() throws Exception {
        Timer t = new Timer("purged");
        TimerTask later = new TimerTask() { public void run() {} };
        // The task is far from due; canceling it leaves it queued until purge takes it out and
        // reports 1.
        t.schedule(later, 60000);
        Thread.sleep(200);
        later.cancel();
        assertEquals(1, t.purge());
        Thread.sleep(200);
        CountDownLatch ran = new CountDownLatch(1);
        t.schedule(new TimerTask() { public void run() { ran.countDown(); } }, 10);
        // The timer still runs new tasks after a purge.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        t.cancel();
        // A canceled timer also refuses repeating tasks.
        assertThrows(IllegalStateException.class, () -> t.schedule(new TimerTask() { public void run() {} }, 10, 10));
    }
}
