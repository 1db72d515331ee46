package io.evrebex.example.javax;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * GET /db/hibernate?id=1&amp;name=Ann&amp;newName=Anna&amp;prefix=A: Hibernate 4.3 on
 * {@link ExampleDb}, one session per step. Saves a {@link Member} (id, name), renames it with an
 * HQL update, then lists the members whose name starts with prefix with an HQL query. Each step
 * prints one line; a failed step prints its error and the next steps run.
 */
public class HibernateServlet extends HttpServlet {
    private SessionFactory sessionFactory;

    @Override
    public void init() {
        Configuration configuration = new Configuration()
                .addAnnotatedClass(Member.class)
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", ExampleDb.url())
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.connection.password", "")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        try {
            // creates the tables
            ExampleDb.connect().close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sessionFactory = configuration.buildSessionFactory(
                new StandardServiceRegistryBuilder().applySettings(configuration.getProperties()).build());
    }

    @Override
    public void destroy() {
        sessionFactory.close();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int id = Integer.parseInt(req.getParameter("id"));
        StringBuilder out = new StringBuilder();
        Session session = sessionFactory.openSession();
        try {
            session.beginTransaction();
            session.save(new Member(id, req.getParameter("name")));
            session.getTransaction().commit();
            out.append("saved ").append(id).append('\n');
        } catch (Exception e) {
            session.getTransaction().rollback();
            out.append("save failed: ").append(e.getMessage()).append('\n');
        } finally {
            session.close();
        }
        session = sessionFactory.openSession();
        try {
            session.beginTransaction();
            int updated = session.createQuery("update Member set name = :name where id = :id")
                    .setParameter("name", req.getParameter("newName"))
                    .setParameter("id", id)
                    .executeUpdate();
            session.getTransaction().commit();
            out.append("updated ").append(updated).append('\n');
        } catch (Exception e) {
            session.getTransaction().rollback();
            out.append("update failed: ").append(e.getMessage()).append('\n');
        } finally {
            session.close();
        }
        session = sessionFactory.openSession();
        try {
            List<?> members = session.createQuery("from Member where name like :prefix order by id")
                    .setParameter("prefix", req.getParameter("prefix") + "%")
                    .list();
            for (Object each : members) {
                Member member = (Member) each;
                out.append("member ").append(member.getId()).append(' ').append(member.getName()).append('\n');
            }
        } catch (Exception e) {
            out.append("query failed: ").append(e.getMessage()).append('\n');
        } finally {
            session.close();
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(out.toString());
    }
}
