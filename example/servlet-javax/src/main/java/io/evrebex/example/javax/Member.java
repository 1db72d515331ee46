package io.evrebex.example.javax;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The Hibernate endpoint's entity, table member of {@link ExampleDb}.
 */
@Entity
@Table(name = "member")
public class Member {
    @Id
    private Integer id;
    private String name;

    public Member() {
    }

    public Member(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
