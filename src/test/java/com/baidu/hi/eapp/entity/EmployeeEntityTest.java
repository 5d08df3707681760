/*
 * Checks how EmployeeEntity parses its attribute and department JSON strings into lists, and that
 * each list is parsed once and then kept. The first test feeds two attributes, one with a values
 * array and one with a single value, and two departments tagged with corp 77. The second test
 * shows that a setAttr made after a non-empty parse has no effect on the list returned.
 */
package com.baidu.hi.eapp.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * An employee of the company directory as the server sends it: the extra profile attributes
 * (e.g. the desk phone a call screen looks for) and the departments are read from their JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployeeEntityTest {

    @Test
    public void attributesAndDepartmentsAreReadFromTheServersJson() {
        EmployeeEntity employee = new EmployeeEntity();
        employee.setCorpId(77L);
        employee.setAttr("[{\"name\":\"\u5ea7\u673a\",\"value\":\"\",\"tp\":1,\"values\":[\"010-1234\",\"010-5678\"]},"
                + "{\"name\":\"room\",\"value\":\"B2\",\"tp\":0}]");
        // The corp id is passed in with the departments and read back from each parsed department
        // through getCorpId.
        employee.setDepartments("[{\"dept_id\":12,\"name\":\"Research\"},{\"dept_id\":13,\"name\":\"Sales\"}]", 77L);

        List<EmployeeAttrEntity> attrs = employee.parseAndGetEntities();
        assertEquals(2, attrs.size());
        assertEquals("\u5ea7\u673a", attrs.get(0).getName());
        assertArrayEquals(new String[]{"010-1234", "010-5678"}, attrs.get(0).getValues());
        assertEquals("B2", attrs.get(1).getValue());

        List<DepartmentEntity> departments = employee.parseAndGetDepartmentEntities();
        assertEquals(2, departments.size());
        assertEquals(12L, departments.get(0).getDepartmentId());
        assertEquals("Sales", departments.get(1).getDepartmentName());
        assertEquals(77L, departments.get(1).getCorpId());
    }

    @Test
    public void theListsAreParsedOnlyOnce() {
        EmployeeEntity employee = new EmployeeEntity();
        // With no attr set, the list is empty rather than null, and this empty parse does not
        // block the next one, since the count below is 1.
        assertTrue(employee.parseAndGetEntities().isEmpty());

        employee.setAttr("[{\"name\":\"a\",\"value\":\"1\"}]");
        assertEquals(1, employee.parseAndGetEntities().size());
        employee.setAttr("[{\"name\":\"b\",\"value\":\"2\"},{\"name\":\"c\",\"value\":\"3\"}]");
        assertEquals("a", employee.parseAndGetEntities().get(0).getName());
    }
}
